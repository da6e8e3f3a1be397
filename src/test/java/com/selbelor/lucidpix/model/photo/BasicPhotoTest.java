/*
 * Checks BasicPhoto's Parcelable round trip and its deletion of the RGB and depth file pair. The
 * TemporaryFolder rule gives each test a fresh directory that is removed afterwards.
 */
package com.selbelor.lucidpix.model.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BasicPhotoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void parcelKeepsTypeFlagAndBothPaths() {
        // The four-argument constructor is the one that sets the flag; 42L is the timestamp.
        BasicPhoto photo = new BasicPhoto("/p/a.jpg", "/p/a_depth.jpg", 42L, true);
        Parcel parcel = Parcel.obtain();
        photo.writeToParcel(parcel, 0);
        // The parcel must be rewound to the start before it is read back.
        parcel.setDataPosition(0);
        BasicPhoto copy = BasicPhoto.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // A photo read back from a parcel reports type 1.
        assertEquals(1, copy.getType());
        assertEquals(42L, copy.getTimestamp());
        assertTrue(copy.isFlagged());
        assertEquals("/p/a.jpg", copy.getRgbPath());
        assertEquals("/p/a_depth.jpg", copy.getDepthPath());
        // Without a separately revised path, the revised RGB path equals the RGB path.
        assertEquals("/p/a.jpg", copy.getRevisedRgbPath());
    }

    @Test
    public void deletingNeedsBothFilesOfThePair() throws Exception {
        File rgb = folder.newFile("c.jpg");
        File depth = folder.newFile("c_depth.jpg");
        // Both files exist, so deleteFiles returns true and removes both.
        assertTrue(new BasicPhoto(rgb.getPath(), depth.getPath(), 1L).deleteFiles());
        assertFalse(rgb.exists());
        assertFalse(depth.exists());

        File lonely = folder.newFile("d.jpg");
        // The depth file was never created, so deleteFiles returns false, yet the RGB file is
        // still removed.
        assertFalse(new BasicPhoto(lonely.getPath(), new File(folder.getRoot(), "d_depth.jpg").getPath(), 1L).deleteFiles());
        assertFalse(lonely.exists());
    }
}
