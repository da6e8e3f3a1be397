/*
 * Checks FileUtils and AppStorage helpers under Robolectric: splitting a path into base name and
 * extension, deriving depth file names and folders from an original, choosing free timestamped
 * names in the storage folders, and moving a file together with its content. Before each test,
 * setUp gives the AppStorage singleton the Robolectric application as its context.
 */
package com.selbelor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Before
    public void setUp() {
        AppStorage.getInstance().context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void namesSplitIntoBaseAndExtension() {
        // Only the last dot splits the name, so photo.final.jpg has the base photo.final and the
        // extension jpg.
        assertEquals("photo.final", FileUtils.getBaseName("/x/photo.final.jpg"));
        assertEquals("jpg", FileUtils.getExtension("/x/photo.final.jpg"));
        // A dot in a folder name does not count, so a.b/c has the base c and an empty extension.
        assertEquals("c", FileUtils.getBaseName("a.b/c"));
        assertEquals("", FileUtils.getExtension("a.b/c"));
    }

    @Test
    public void depthFilesAreNamedAfterTheOriginal() throws Exception {
        File original = new File("/pics/a.jpg");
        // The depth name is the base name plus _depth plus the original's extension. The two
        // sibling helpers keep the original's folder, and the cache helper uses the depth folder.
        assertEquals(new File("/pics/a_depth.jpg"), FileUtils.getDepthFileBesideOriginal(original));
        assertEquals(new File("/pics/a_depth.jpg"), FileUtils.getSiblingDepthFile(original));
        assertEquals(new File(AppStorage.getInstance().getDepthDir(), "a_depth.jpg"),
                FileUtils.getCacheDepthFile(original));
        // For a png original the expected output depth file still ends in .jpg.
        assertEquals(new File(AppStorage.getInstance().getOutputDir(), "a_depth.jpg"),
                FileUtils.getRelatedOutputDepthFile(new File("/pics/a.png")));

        // isDepthImage is tested on files that exist in the temp folder: the name with _depth
        // gives true and the plain name gives false.
        File dir = AppStorage.getInstance().getTempDir();
        File depth = new File(dir, "b_depth.png");
        assertTrue(depth.createNewFile());
        assertTrue(FileUtils.isDepthImage(depth));
        File plain = new File(dir, "b.png");
        assertTrue(plain.createNewFile());
        assertFalse(FileUtils.isDepthImage(plain));
    }

    @Test
    public void newImageFilesAreFreeTimestampedNames() throws Exception {
        AppStorage storage = AppStorage.getInstance();
        File first = storage.newTempImageFile();
        // The name is digits in groups of eight, six and three, followed by the extension.
        assertTrue(Pattern.matches("\\d{8}-\\d{6}-\\d{3}\\.jpg", first.getName()));
        assertEquals(storage.getTempDir(), first.getParentFile());
        // Once the first name exists on disk, the next call must pick a name with no file behind
        // it.
        assertTrue(first.createNewFile());
        File second = storage.newTempImageFile();
        assertFalse(second.exists());
        assertTrue(Pattern.matches("\\d{8}-\\d{6}-\\d{3}\\.mp4", storage.newVideoFile().getName()));
    }

    @Test
    public void fileCopiesKeepTheirContent() {
        File dir = AppStorage.getInstance().getTempDir();
        File src = new File(dir, "src.txt");
        FileUtils.writeString(src, "depth\nline");
        // The test does not create the sub folder itself before moving into it.
        File dst = new File(new File(dir, "sub"), "dst.txt");
        assertTrue(FileUtils.moveFile(src, dst));
        assertFalse(src.exists());
        // readFirstLine stops at the newline and returns only depth.
        assertEquals("depth", FileUtils.readFirstLine(dst));
    }
}
