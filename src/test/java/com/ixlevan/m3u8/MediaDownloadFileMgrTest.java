/*
 * Checks the list of saved videos kept in video/LocalVideo.json under the files dir of the context
 * handed to MediaDownloadMgr. The tests cover the order and replacement of entries on save, that
 * the file outlasts the JVM that wrote it, and how synchronization merges in-memory progress into
 * the stored states. Each test points the manager at the test application again in setUp.
 */
package com.ixlevan.m3u8;

import android.content.ContextWrapper;

import com.ixlevan.m3u8.entity.LocalVideoEntity;
import com.ixlevan.m3u8.entity.VideoDownloadState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaDownloadFileMgrTest {

    @Before
    public void setUp() {
        MediaDownloadMgr.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savedEntriesComeFirstAndReplaceStoredOnesWithTheSameUrl() {
        // Two single saves, then an array save that marks a as finished. The test expects the
        // array's entry first and the earlier a record replaced, not duplicated, while b keeps its
        // progress of 0.2.
        MediaDownloadFileMgr.saveOrUpdateModel(video("a", 0, 0.1f));
        MediaDownloadFileMgr.saveOrUpdateModel(video("b", 0, 0.2f));

        MediaDownloadFileMgr.saveOrUpdateModelArray(Arrays.asList(video("a", 3, 1f)));

        List<LocalVideoEntity> videos = MediaDownloadFileMgr.getLocalVideo();
        assertEquals(Arrays.asList("a.m3u8", "b.m3u8"), Arrays.asList(videos.get(0).getUrl(), videos.get(1).getUrl()));
        assertEquals(3, videos.get(0).getVideoDownloadState().getState());
        assertEquals(0.2f, MediaDownloadFileMgr.getLocalVideo("b.m3u8").getVideoDownloadState().getProgress(), 0);
        // A url with no record gives null, not an empty entity.
        assertNull(MediaDownloadFileMgr.getLocalVideo("c.m3u8"));
    }

    @Test
    public void theSavedListOutlivesTheProcess() throws Exception {
        // A folder under the cache dir serves as the child process's files dir, so the test can
        // look for the file afterwards.
        File filesDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "files");
        // The child runs main below on the same java binary and classpath, so nothing in this
        // JVM's memory can stand in for the file on disk.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                MediaDownloadFileMgrTest.class.getName(), filesDir.getPath()).inheritIO().start();

        // waitFor blocks until the child exits; only an exit code of 0 and an existing file count
        // as a pass.
        assertEquals(0, process.waitFor());
        assertTrue(new File(filesDir, "video/LocalVideo.json").exists());
    }

    /**
     * Saves one video in a process of its own, whose files dir is the argument.
     */
    public static void main(String[] args) {
        // ContextWrapper with a null base: getFilesDir is the only call answered, so the test
        // expects the manager to need nothing else from the context when saving.
        MediaDownloadMgr.getInstance().setContext(new ContextWrapper(null) {
            @Override
            public File getFilesDir() {
                return new File(args[0]);
            }
        });
        MediaDownloadFileMgr.saveOrUpdateModel(new LocalVideoEntity(args[0], "a.m3u8"));
    }

    @Test
    public void syncCopiesMemoryProgressKeepsFinishedAndResetsTheRest() {
        // The file holds paused at state 2, done at 3 and running at 1 with 0, while memory holds
        // running at 0.3.
        MediaDownloadFileMgr.saveOrUpdateModelArray(Arrays.asList(video("paused", 2, 0.4f), video("done", 3, 1f), video("running", 1, 0f)));
        MediaDownloadMgr.saveOrUpdateDownloadingModel(video("running", 1, 0.3f));

        MediaDownloadMgr.synchronizationDownloadingProgressToLocalFile();
        // The record is read before delete, which clears running from memory so that the second
        // half starts with nothing in memory.
        VideoDownloadState running = MediaDownloadFileMgr.getLocalVideo("running.m3u8").getVideoDownloadState();
        MediaDownloadMgr.delete("running.m3u8");

        assertEquals(1, running.getState());
        assertEquals(0.3f, running.getProgress(), 0);
        // paused is not in memory, so synchronization resets it from 2 to 0, while done keeps 3.
        assertEquals(0, MediaDownloadFileMgr.getLocalVideo("paused.m3u8").getVideoDownloadState().getState());
        assertEquals(3, MediaDownloadFileMgr.getLocalVideo("done.m3u8").getVideoDownloadState().getState());

        // As after a restart: nothing in memory, and an unfinished video becomes 0.
        MediaDownloadFileMgr.saveOrUpdateModel(video("stale", 1, 0.2f));
        MediaDownloadMgr.synchronizationDownloadingProgressToLocalFile();
        // stale was saved with state 1 but has no copy in memory, so synchronization turns it to
        // 0.
        assertEquals(0, MediaDownloadFileMgr.getLocalVideo("stale.m3u8").getVideoDownloadState().getState());
    }

    /**
     * The url is name plus .m3u8 and the folder is the cache dir plus name; for example, a gives
     * a.m3u8 in the folder cache/a.
     */
    private static LocalVideoEntity video(String name, int state, float progress) {
        VideoDownloadState videoDownloadState = new VideoDownloadState();
        videoDownloadState.setState(state);
        videoDownloadState.setProgress(progress);
        LocalVideoEntity entity = new LocalVideoEntity(RuntimeEnvironment.getApplication().getCacheDir() + "/" + name, name + ".m3u8");
        entity.setVideoDownloadState(videoDownloadState);
        return entity;
    }
}
