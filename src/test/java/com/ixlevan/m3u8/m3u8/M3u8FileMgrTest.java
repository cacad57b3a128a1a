/*
 * Writes playlist text to temporary files and passes them through M3u8FileMgr's parsers. The tests
 * check how each playlist splits into header lines, segments and a closing tag, with relative
 * segment and key urls resolved against the playlist's url. They also check that a master playlist
 * gives only the url of its first variant, and that a blank or missing file gives null.
 */
package com.ixlevan.m3u8.m3u8;

import com.ixlevan.m3u8.m3u8.entity.M3U8Model;
import com.ixlevan.m3u8.m3u8.entity.M3u8;
import com.ixlevan.m3u8.m3u8.entity.M3u8Segment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class M3u8FileMgrTest {
    /**
     * Relative names resolve against the /v/ folder of this url, and paths that start with a slash
     * resolve against the host.
     */
    private static final String URL = "http://127.0.0.1/v/index.m3u8";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mediaPlaylistSplitsIntoPrefixSegmentsAndSuffixWithResolvedUrls() throws IOException {
        // Mixes the cases the parser must handle: a blank line, a key with a root-relative URI, a
        // CRLF line end, an absolute segment url, an EXTINF with a title, a query on a name that
        // does not end in .ts, and an EXTINF without a comma.
        String path = write("#EXTM3U\n#EXT-X-VERSION:3\n\n#EXT-X-KEY:METHOD=AES-128,URI=\"/keys/k1.key\"\n"
                + "#EXTINF:4.0,\na/0.ts\r\n#EXTINF:5.5,\nhttp://127.0.0.2/1.ts\n#EXTINF:2.5,intro\n2.php?n=2\n#EXTINF:10\n3.ts?t=3\n#EXT-X-ENDLIST\n");

        M3U8Model model = M3u8FileMgr.parseM3u8ToM3U8Model(path, URL);

        assertNull(model.getSubUrl());
        M3u8 m3u8 = model.getM3u8();
        assertEquals("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-KEY:METHOD=AES-128,URI=\"k1.key\"", m3u8.getPrefix());
        assertEquals("http://127.0.0.1/keys/k1.key", m3u8.getKeyUrl());
        assertEquals(Arrays.asList("http://127.0.0.1/v/a/0.ts", "http://127.0.0.2/1.ts", "http://127.0.0.1/v/2.php?n=2", "http://127.0.0.1/v/3.ts?t=3"), tsUrls(m3u8));
        assertEquals("#EXTINF:5.5,", m3u8.getSegmentList().get(1).getOriginEXTINFStr());
        // 4.0 + 5.5 + 2.5 + 10 = 22 seconds.
        assertEquals(22f, m3u8.getTotalDurations(), 0);
        assertEquals("#EXT-X-ENDLIST", m3u8.getSuffix());
        // The origin parser is expected to agree with the model on the prefix, the segment urls
        // and the total duration.
        M3u8 origin = M3u8FileMgr.parseOriginM3u8File(path, URL);
        assertEquals(m3u8.getPrefix(), origin.getPrefix());
        assertEquals(tsUrls(m3u8), tsUrls(origin));
        assertEquals(22f, origin.getTotalDurations(), 0);
    }

    @Test
    public void masterPlaylistGivesItsFirstVariantAndBlankOrMissingFilesGiveNothing() throws IOException {
        String path = write("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlow/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2\nhigh/index.m3u8\n");

        M3U8Model model = M3u8FileMgr.parseM3u8ToM3U8Model(path, URL);

        // Only the first variant counts, resolved under /v/, and the model then carries no M3u8 of
        // its own.
        assertEquals("http://127.0.0.1/v/low/index.m3u8", model.getSubUrl());
        assertNull(model.getM3u8());
        // A file holding only white space gives no model, and a path with no file behind it gives
        // null from parseM3u8File.
        assertNull(M3u8FileMgr.parseM3u8ToM3U8Model(write(" \n"), URL));
        assertNull(M3u8FileMgr.parseM3u8File(new File(folder.getRoot(), "missing").getPath(), URL));
    }

    @Test
    public void playFileKeepsBareNamesAndAKeyWithoutUriGivesNoKeyUrl() throws IOException {
        // parsePlayM3u8File takes no base url, so the segment names stay exactly as written.
        M3u8 m3u8 = M3u8FileMgr.parsePlayM3u8File(write("#EXTM3U\n#EXT-X-KEY:METHOD=NONE\n#EXTINF:2,\n0.ts\n"));

        assertEquals(Arrays.asList("0.ts"), tsUrls(m3u8));
        assertNull(m3u8.getKeyUrl());
        assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=NONE", m3u8.getPrefix());
        // With no #EXT-X-ENDLIST line the suffix is null rather than empty.
        assertNull(m3u8.getSuffix());
    }

    private String write(String content) throws IOException {
        // Each call makes a new file inside the rule's folder, which the rule removes after the
        // test.
        File file = folder.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static List<String> tsUrls(M3u8 m3u8) {
        List<String> urls = new ArrayList<>();
        for (M3u8Segment segment : m3u8.getSegmentList()) {
            urls.add(segment.getTsUrl());
        }
        return urls;
    }
}
