package com.selbelor.lucidpix.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.firebase.auth.FirebaseAuth;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.model.mask.DepthResourceMask;
import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.ui.community.CommunityApi;
import com.wonderkiln.camerakit.CameraKitImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * A capture on the main screen becomes a colour file and a depth file that open in the preview:
 * without a frame the depth comes from the depth repository; with a frame the picture is merged
 * with the frame's image at the frame's size and the depth is the frame's depth.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraShotPresenterTest {

    @Before
    public void setUp() {
        FirebaseAuth.getInstance().signInAnonymously();
        // Each test starts as a first start: no depth model is bound yet.
        RepositoryFactory.getInstance(RuntimeEnvironment.getApplication()).setDepthRepository(null);
    }

    private static Intent captureAndWait(MainActivity activity) throws InterruptedException {
        activity.onPictureTaken(new CameraKitImage());
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no result from the capture");
    }

    private static BasicPhoto previewedPhoto(Intent next) {
        assertEquals(MainActivity.PREVIEW_ACTIVITY, next.getComponent().getClassName());
        BasicPhoto photo = next.getParcelableExtra(MainActivity.EXTRA_PHOTO);
        assertNotNull(photo);
        assertTrue(new File(photo.getRgbPath()).isFile());
        assertTrue(new File(photo.getDepthPath()).isFile());
        assertNotEquals(photo.getRgbPath(), photo.getDepthPath());
        return photo;
    }

    @Test
    public void captureWithoutFrameSavesPictureAndItsDepth() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CommunityApi.downloadDepthModel(activity);
        // The catalogue may have chosen a frame on its own; the capture is made without one.
        activity.onMaskSelected(-1, null);

        BasicPhoto photo = previewedPhoto(captureAndWait(activity));

        Bitmap colour = BitmapFactory.decodeFile(photo.getRgbPath());
        Bitmap depth = BitmapFactory.decodeFile(photo.getDepthPath());
        assertNotNull(colour);
        assertNotNull(depth);
        assertEquals(colour.getWidth(), depth.getWidth());
        assertEquals(colour.getHeight(), depth.getHeight());
        // The depth map is grey.
        int c = depth.getPixel(depth.getWidth() / 2, depth.getHeight() / 2);
        assertTrue(Math.abs(Color.red(c) - Color.blue(c)) < 8);
    }

    @Test
    public void captureWithFrameMergesPictureWithFrameImageAndDepth() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DepthResourceMask frame = new DepthResourceMask(R.drawable.boom_thumb, R.drawable.boom,
                R.drawable.boom_depth, "boom");
        activity.onMaskSelected(0, frame);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(activity.getResources(), R.drawable.boom, bounds);

        BasicPhoto photo = previewedPhoto(captureAndWait(activity));

        Bitmap colour = BitmapFactory.decodeFile(photo.getRgbPath());
        Bitmap depth = BitmapFactory.decodeFile(photo.getDepthPath());
        // The picture and the depth are the frame's size, with the frame's border all round the photo.
        assertEquals(bounds.outWidth, colour.getWidth());
        assertEquals(bounds.outHeight, colour.getHeight());
        assertEquals(bounds.outWidth, depth.getWidth());
        assertEquals(bounds.outHeight, depth.getHeight());
        Bitmap frameImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.boom);
        int right = colour.getWidth() - 1;
        int middle = colour.getHeight() / 2;
        assertEquals(Color.red(frameImage.getPixel(right, middle)), Color.red(colour.getPixel(right, middle)), 12);
        assertEquals(Color.blue(frameImage.getPixel(right, middle)), Color.blue(colour.getPixel(right, middle)), 12);
        Bitmap frameDepth = BitmapFactory.decodeResource(activity.getResources(), R.drawable.boom_depth);
        int x = frameDepth.getWidth() / 2;
        int y = frameDepth.getHeight() / 2;
        assertTrue(Math.abs(Color.red(frameDepth.getPixel(x, y)) - Color.red(depth.getPixel(x, y))) < 12);
    }
}
