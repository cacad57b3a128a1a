/*
 * Runs M3u8Plugin end to end against a local JDK HttpServer, which serves bodies from a path map
 * and records each request path and X-Token header. Callbacks are collected into blocking queues
 * that the test thread polls. A semaphore can hold back the response for one chosen path, so a
 * test can pause or inspect a download partway through. Permissions are granted up front, except
 * in the one test that denies them and answers the request by hand. The tests then check the
 * callbacks, the request list, the files written under the Activity's cache dir and the records in
 * MediaDownloadFileMgr.
 */
package com.ixlevan.uniplugin.m3u8;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;
import com.ixlevan.m3u8.MediaDownloadFileMgr;
import com.ixlevan.m3u8.MediaDownloadMgr;
import com.ixlevan.m3u8.download.DownloadMgr;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class M3u8PluginTest {
    /**
     * answerPermissionRequest expects the plugin to request exactly these names, in this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET};
    /**
     * The default playlist served at /index.m3u8: three 10-second segments at the server root.
     */
    private static final String MEDIA = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n#EXTINF:10.0,\nseg1.ts\n#EXTINF:10.0,\nseg2.ts\n#EXT-X-ENDLIST\n";

    /**
     * Keyed by path only, because the handler drops the query; for example, a request for
     * /q/c.ts?sig=1 finds /q/c.ts.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Server threads append to these lists while the test thread reads them, so they are
     * copy-on-write.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Holds the text null when a request carried no X-Token header.
     */
    private final List<String> tokens = new CopyOnWriteArrayList<>();
    /**
     * Starts with no permits, so the request for the gated path blocks until the test releases a
     * permit.
     */
    private final Semaphore gate = new Semaphore(0);
    /**
     * Written by the test thread and read by the server's handler threads.
     */
    private volatile String gatedPath;
    private final BlockingQueue<Map<String, Object>> progress = new LinkedBlockingQueue<>();
    private final BlockingQueue<Map<String, Object>> finish = new LinkedBlockingQueue<>();
    private HttpServer server;
    private String base;
    private Activity activity;
    private M3u8Plugin plugin;

    @Before
    public void setUp() throws IOException {
        // The manager keeps the first module's context and callback; each test brings its own.
        MediaDownloadMgr.setMediaDownloadCallback(null);
        // A null context here lets the next setContext call take effect, given the note above
        // about the manager keeping the first one.
        MediaDownloadMgr.getInstance().setContext(null);
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Handlers run on a pool of threads, so a request held at the gate does not stop the other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            tokens.add(String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")));
            if (path.equals(gatedPath)) {
                gate.acquireUninterruptibly();
            }
            byte[] body = files.get(path);
            if (body == null) {
                // An unknown path gets 404 with no body, since -1 means no response body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        serve("/index.m3u8", MEDIA);
        for (int i = 0; i < 3; i++) {
            serve("/seg" + i + ".ts", "ts" + i);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted up front, so most tests start downloading without a permission request.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        plugin = new M3u8Plugin();
        plugin.setUniSDKInstance(new UniModule.Instance(activity));
    }

    @After
    public void tearDown() {
        // Frees any handler still waiting at the gate before the server stops.
        gate.release(100);
        server.stop(0);
    }

    @Test
    public void startDownloadFollowsMasterFetchesKeyAndSegmentsAndWritesPlayFile() throws Exception {
        serve("/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nv/index.m3u8\n");
        serve("/v/index.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"keys/k.key\"\n#EXTINF:10.0,\na.ts\n#EXTINF:10.0,\nb.ts\n#EXTINF:9.5,\nc.ts\n#EXT-X-ENDLIST\n");
        serve("/v/keys/k.key", "0123456789abcdef");
        serve("/v/a.ts", "A");
        serve("/v/b.ts", "B");
        serve("/v/c.ts", "C");
        String url = base + "/master.m3u8";
        File dir = dir("master");

        // fastjson accepts single quotes. The request asks for two segments at a time and adds an
        // X-Token header to every request.
        start("{'url':'" + url + "','saveDir':'" + dir + "','sameTimeDownloadTSCount':2,'headers':{'X-Token':'t1'}}");

        assertEquals(result(url, true), awaitFinish());
        assertEquals(result(url, 1.0f), last(progress));
        assertEquals("B", read(new File(dir, "b.ts")));
        // The key is saved under its file name k.key, and origin.m3u8 keeps the URI as it was
        // served.
        assertEquals("0123456789abcdef", read(new File(dir, "k.key")));
        assertTrue(read(new File(dir, "origin.m3u8")).contains("URI=\"keys/k.key\""));
        assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n#EXTINF:10.0,\na.ts\n#EXTINF:10.0,\nb.ts\n#EXTINF:9.5,\nc.ts\n#EXT-X-ENDLIST", read(new File(dir, "index.m3u8")));
        // Six requests: the master, the variant, the key and three segments, and each one carries
        // t1.
        assertEquals(6, requests.size());
        assertEquals(Collections.nCopies(6, "t1"), tokens);
    }

    @Test
    public void queriesOtherExtensionsAndTitledDurationsAreFollowedAndFetched() throws Exception {
        serve("/q/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nv.m3u8?token=1\n");
        serve("/q/v.m3u8", "#EXTM3U\n#EXTINF:10.0,first\nc.ts?sig=1\n#EXTINF:9.5\nd.php?seg=2\n#EXT-X-ENDLIST\n");
        serve("/q/c.ts", "C");
        serve("/q/d.php", "D");
        // The query on the master url is kept in the callbacks' url, while the server records only
        // paths.
        String url = base + "/q/master.m3u8?x=1";

        start("{'url':'" + url + "','saveDir':'" + dir("query") + "'}");

        assertEquals(result(url, true), awaitFinish());
        // The test expects the requests in this exact order: master, variant, then the segments in
        // playlist order.
        assertEquals(List.of("/q/master.m3u8", "/q/v.m3u8", "/q/c.ts", "/q/d.php"), requests);
    }

    @Test
    public void aMasterVideoResumedAfterARestartFetchesTheVariantsSegments() throws Exception {
        serve("/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nv/index.m3u8\n");
        serve("/v/index.m3u8", "#EXTM3U\n#EXTINF:10.0,\na.ts\n#EXTINF:10.0,\nb.ts\n#EXT-X-ENDLIST\n");
        serve("/v/a.ts", "A");
        String url = base + "/master.m3u8";
        String json = "{'url':'" + url + "','saveDir':'" + dir("restart") + "'}";
        // /v/b.ts is not served yet, so the first run ends with suc false.
        start(json);
        assertEquals(result(url, false), awaitFinish());

        // A restart leaves the manager with nothing in memory; the saved record and files stay.
        DownloadMgr.delete(url);
        serve("/v/b.ts", "B");
        start(json);

        assertEquals(result(url, true), awaitFinish());
        // The retry must fetch b.ts from the variant's /v/ folder, not from the root beside the
        // master.
        assertFalse(requests.contains("/b.ts"));
    }

    @Test
    public void startDownloadWithoutUrlOrSaveDirCallsBackNothingAndA404PlaylistFails() throws Exception {
        // A missing url or a missing saveDir gives neither a callback nor a request.
        start("{'saveDir':'" + dir("none") + "'}");
        start("{'url':'" + base + "/index.m3u8'}");
        String missing = base + "/missing.m3u8";
        start("{'url':'" + missing + "','saveDir':'" + dir("missing") + "'}");

        assertEquals(result(missing, false), awaitFinish());
        // Only the missing playlist was ever requested, so the first two starts fetched nothing.
        assertEquals(Collections.singletonList("/missing.m3u8"), requests);
        // awaitFinish took the 404's single report, so both queues being empty shows the first two
        // starts reported nothing.
        assertTrue(progress.isEmpty() && finish.isEmpty());
    }

    @Test
    public void permissionIsAskedAndANoIsReportedWhileAYesStartsTheDownload() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
        String url = base + "/index.m3u8";
        String json = "{'url':'" + url + "','saveDir':'" + dir("permission") + "'}";

        start(json);
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        Map<String, Object> denied = awaitFinish();
        // A denial is reported through the finish callback with code -1 and this message.
        assertEquals(-1, denied.get("code"));
        assertEquals("permission denied", denied.get("msg"));
        // Nothing is fetched before the permission answer.
        assertTrue(requests.isEmpty());

        // An interrupted request delivers empty arrays.
        start(json);
        plugin.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals(-1, awaitFinish().get("code"));

        start(json);
        // Grants in the shadow application as well as in the answer, so a later permission check
        // agrees with the answer.
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(result(url, true), awaitFinish());
    }

    @Test
    public void pauseStopsNewSegmentsAndALaterStartResumes() throws Exception {
        String url = base + "/index.m3u8";
        String json = "{'url':'" + url + "','saveDir':'" + dir("pause") + "'}";
        // seg0 completes and seg1 is held at the gate.
        gatedPath = "/seg1.ts";
        start(json);
        awaitRequest("/seg1.ts");

        // The pause comes while seg1 is held, and the state 2 is expected both in the file and in
        // getVideoInfos.
        plugin.pauseDownload(JSONObject.parseObject("{'url':'" + url + "'}"));
        assertEquals(2, MediaDownloadFileMgr.getLocalVideo(url).getVideoDownloadState().getState());
        assertEquals(2, plugin.getVideoInfos().getJSONArray("files").getJSONObject(0).get("state"));
        // Lets seg1 finish; 500 ms later seg2 has still not been asked for and no finish callback
        // came.
        gate.release();
        Thread.sleep(500);
        assertFalse(requests.contains("/seg2.ts"));
        assertTrue(finish.isEmpty());

        start(json);
        assertEquals(result(url, true), awaitFinish());
        // The resumed run fetches only seg2: the playlist and the first two segments are not
        // requested again.
        assertEquals(List.of("/index.m3u8", "/seg0.ts", "/seg1.ts", "/seg2.ts"), requests);
    }

    @Test
    public void deleteDownloadRemovesRecordAndFolder() throws Exception {
        String url = base + "/index.m3u8";
        File dir = download(url, "delete");

        plugin.deleteDownload(JSONObject.parseObject("{'url':'" + url + "'}"));

        assertNull(MediaDownloadFileMgr.getLocalVideo(url));
        assertFalse(dir.exists());
    }

    @Test
    public void saveDownloadProgressWritesMemoryProgressToFileAndGetVideoInfoReadsMemory() throws Exception {
        String url = base + "/index.m3u8";
        gatedPath = "/seg1.ts";
        start("{'url':'" + url + "','saveDir':'" + dir("progress") + "'}");
        awaitRequest("/seg1.ts");
        // getVideoInfo gives the in-memory state 1 and progress 0.5, while the file still holds a
        // progress of 0.
        assertEquals(info(1, 0.5f, url), plugin.getVideoInfo(JSONObject.parseObject("{'url':'" + url + "'}")));
        assertEquals(0f, MediaDownloadFileMgr.getLocalVideo(url).getVideoDownloadState().getProgress(), 0);

        plugin.saveDownloadProgress();

        assertEquals(0.5f, MediaDownloadFileMgr.getLocalVideo(url).getVideoDownloadState().getProgress(), 0);
        assertEquals(1, MediaDownloadFileMgr.getLocalVideo(url).getVideoDownloadState().getState());
        // Leaves no download in the manager's memory for later tests.
        plugin.deleteDownload(JSONObject.parseObject("{'url':'" + url + "'}"));
    }

    @Test
    public void getVideoInfoAndInfosListRecords() throws Exception {
        // With no video recorded the answer is an empty object, not null.
        assertEquals(new JSONObject(), plugin.getVideoInfos());
        String url = base + "/index.m3u8";
        download(url, "infos");

        JSONObject info = plugin.getVideoInfo(JSONObject.parseObject("{'url':'" + url + "'}"));
        assertEquals(info(3, 1.0f, url), info);
        // An unknown url also gives an empty object.
        assertEquals(new JSONObject(), plugin.getVideoInfo(JSONObject.parseObject("{'url':'" + base + "/other.m3u8'}")));
        assertEquals(List.of(info), plugin.getVideoInfos().getJSONArray("files"));
    }

    @Test
    public void startingAFinishedVideoReportsSuccessAtOnceWithoutFetching() throws Exception {
        String url = base + "/index.m3u8";
        download(url, "again");
        requests.clear();

        // Uses the same folder as the finished download, and the test expects success with no
        // request at all.
        start("{'url':'" + url + "','saveDir':'" + dir("again") + "'}");

        assertEquals(result(url, true), awaitFinish());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void localPlayUrlIsThePlayFileOfADownloadedVideo() throws Exception {
        String url = base + "/index.m3u8";
        File dir = download(url, "play");

        assertEquals(new File(dir, "index.m3u8").getPath(), MediaDownloadMgr.getLocalVideoPlayUrl(url));
        // A url with no record gives null.
        assertNull(MediaDownloadMgr.getLocalVideoPlayUrl(base + "/other.m3u8"));
    }

    @Test
    public void aFailingSegmentIsRetriedUntilTwelveFailuresInARow() throws Exception {
        String url = base + "/index.m3u8";
        // Every request for seg1 now gets 404.
        files.remove("/seg1.ts");
        start("{'url':'" + url + "','saveDir':'" + dir("failing") + "'}");

        assertEquals(result(url, false), awaitFinish());
        // Exactly 12 tries for seg1, after which the download ends with suc false and seg2 is
        // never requested.
        assertEquals(12, Collections.frequency(requests, "/seg1.ts"));
        assertFalse(requests.contains("/seg2.ts"));
    }

    private void serve(String path, String body) {
        files.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    private File dir(String name) {
        return new File(activity.getCacheDir(), name);
    }

    /**
     * A full successful run; clearing progress afterwards leaves only later reports in the queue.
     */
    private File download(String url, String name) throws InterruptedException {
        File dir = dir(name);
        start("{'url':'" + url + "','saveDir':'" + dir + "'}");
        assertEquals(result(url, true), awaitFinish());
        progress.clear();
        return dir;
    }

    private void start(String json) {
        // Fresh recorders on each call, but they feed the same two queues shared by the test.
        plugin.startDownload(JSONObject.parseObject(json), new Recorder(progress), new Recorder(finish));
    }

    private void answerPermissionRequest(int grantResult) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(PERMISSIONS), List.of(request.requestedPermissions));
        int[] grantResults = new int[PERMISSIONS.length];
        Arrays.fill(grantResults, grantResult);
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        }
        plugin.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults);
    }

    private Map<String, Object> awaitFinish() throws InterruptedException {
        // Waits at most 20 seconds; a timeout fails the test with the message "no finish
        // callback".
        Map<String, Object> payload = finish.poll(20, TimeUnit.SECONDS);
        assertTrue("no finish callback", payload != null);
        return payload;
    }

    private void awaitRequest(String path) throws InterruptedException {
        // Polls every 50 ms, up to 200 times, so it gives up after about 10 seconds.
        for (int i = 0; i < 200 && !requests.contains(path); i++) {
            Thread.sleep(50);
        }
        assertTrue(requests.contains(path));
    }

    private static Map<String, Object> last(BlockingQueue<Map<String, Object>> queue) {
        Map<String, Object> last = null;
        // Walks the queue without removing anything, so the last report stays in place.
        for (Map<String, Object> payload : queue) {
            last = payload;
        }
        return last;
    }

    private static Map<String, Object> result(String url, Object value) {
        JSONObject expected = new JSONObject();
        expected.put("url", url);
        // A Boolean goes under suc and anything else under progress; for example, result(url,
        // 1.0f) gives url with progress 1.0.
        expected.put(value instanceof Boolean ? "suc" : "progress", value);
        return expected;
    }

    private static JSONObject info(int state, float progress, String url) {
        JSONObject expected = new JSONObject();
        expected.put("state", state);
        expected.put("progress", progress);
        expected.put("url", url);
        // Each download in these tests writes its play file as index.m3u8, so the path is fixed.
        expected.put("path", "index.m3u8");
        return expected;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static class Recorder implements UniJSCallback {
        private final BlockingQueue<Map<String, Object>> queue;

        Recorder(BlockingQueue<Map<String, Object>> queue) {
            this.queue = queue;
        }

        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void invokeAndKeepAlive(Object data) {
            // The cast expects each payload to be a Map, which holds for fastjson's JSONObject.
            queue.add((Map<String, Object>) data);
        }
    }
}
