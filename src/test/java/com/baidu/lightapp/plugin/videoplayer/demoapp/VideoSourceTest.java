/*
 * Checks the two file-based source lists of VideoSource against files written into a temporary
 * folder that JUnit deletes after each test.
 */
package com.baidu.lightapp.plugin.videoplayer.demoapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A12: the VideoSource helpers. */
@RunWith(RobolectricTestRunner.class)
public class VideoSourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void localSourcesListPlayableFilesUnderVisibleFolders() throws Exception {
        // The tree mixes video and non-video extensions, upper-case ones, a subfolder and a
        // dot-prefixed folder, so a single listing exercises every filter rule.
        File root = tmp.newFolder("videos");
        new File(root, "sub").mkdir();
        new File(root, ".hidden").mkdir();
        for (String name : new String[] {"a.MP4", "notes.txt", "sub/b.flv", "sub/c.doc", ".hidden/d.mp4"}) {
            // Each file holds a single byte, so file content plays no part in whether it is
            // listed.
            Files.write(new File(root, name).toPath(), new byte[] {1});
        }
        String[] found = VideoSource.getLocalSources(root);
        // Sorting makes the check independent of the order the directory walk returns.
        Arrays.sort(found);
        // a.MP4 is expected, so extensions match regardless of case. sub/b.flv shows the walk
        // recurses. .hidden/d.mp4, notes.txt and c.doc are left out.
        assertArrayEquals(new String[] {new File(root, "a.MP4").getPath(), new File(root, "sub/b.flv").getPath()}, found);
        // A folder that does not exist gives null, not an empty array.
        assertNull(VideoSource.getLocalSources(new File(root, "missing")));
    }

    @Test
    public void rtmpSourcesAreTheLinesOfAGbkFile() throws Exception {
        File list = tmp.newFile("rtmp.txt");
        // The file is encoded in GBK with a non-ASCII channel name, so reading it as another
        // charset would garble the first line.
        Files.write(list.toPath(), "rtmp://live.example/app/频道一\n\nrtmp://live.example/app/two\n".getBytes("GBK"));
        // The blank middle line stays as an empty entry, while the final newline adds no trailing
        // empty entry.
        assertEquals(Arrays.asList("rtmp://live.example/app/频道一", "", "rtmp://live.example/app/two"),
                Arrays.asList(VideoSource.getRtmpSources(list)));
        // A missing list file gives null.
        assertNull(VideoSource.getRtmpSources(new File(tmp.getRoot(), "none.txt")));
    }
}
