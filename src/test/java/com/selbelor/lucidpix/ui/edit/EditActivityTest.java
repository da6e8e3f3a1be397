package com.selbelor.lucidpix.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.firebase.auth.FirebaseAuth;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.data.repository.depth.DepthRepositoryImpl;
import com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.loader.TfLiteProviderLoader;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.preview.PreviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The photo-picker mode of the conversion screen: a picture picked in the image picker becomes a
 * colour file and a depth file, and the pair opens in the preview.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    @Before
    public void setUp() {
        FirebaseAuth.getInstance().signInAnonymously();
        TfLiteProviderLoader.INSTANCE.loadFeature();
        RepositoryFactory.getInstance(LucidPixApplication.getContext())
                .setDepthRepository(new DepthRepositoryImpl(TfLiteProviderLoader.INSTANCE.getPredictor()));
    }

    private static File makePicture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 120, 200));
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        canvas.drawCircle(150, 200, 80, paint);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    @Test
    public void pickedPictureBecomesColourAndDepthPairInPreview() throws Exception {
        File picture = makePicture();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra(EditActivity.EXTRA_SOURCE, 7);
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, start).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // Without a picture the screen opens the image picker; it answers with the picture.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertNotNull(picker);
        ArrayList<Image> images = new ArrayList<>();
        images.add(new Image(1L, picture.getName(), picture.getAbsolutePath()));
        shadow.receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("ImagePickerImages", images));

        // A picked picture waits for a tap on the convert button once it is shown.
        PhotoEditFragment fragment = (PhotoEditFragment) activity.getSupportFragmentManager().getFragments().get(0);
        for (int i = 0; i < 200 && fragment.mPhotoLayout.getImageView().getDrawable() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        fragment.mConvertBtn.performClick();

        Intent preview = null;
        for (int i = 0; i < 600 && preview == null; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadow.getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && PreviewActivity.class.getName().equals(next.getComponent().getClassName())) {
                preview = next;
            }
            Thread.sleep(50);
        }
        assertNotNull("no preview opened", preview);
        assertEquals(7, preview.getIntExtra("extra_edit_mode", -1));
        IPhoto photo = preview.getParcelableExtra("extra_photo");
        assertNotNull(photo);
        assertNotEquals(photo.getRgbPath(), photo.getDepthPath());
        Bitmap colour = BitmapFactory.decodeFile(photo.getRgbPath());
        Bitmap depth = BitmapFactory.decodeFile(photo.getDepthPath());
        assertNotNull(colour);
        assertNotNull(depth);
        assertEquals(colour.getWidth(), depth.getWidth());
        assertEquals(colour.getHeight(), depth.getHeight());
        // The colour file is the picked picture as shown; the depth map is grey.
        int c = colour.getPixel(colour.getWidth() / 2, colour.getHeight() / 2);
        assertTrue(Color.red(c) > 150 && Color.blue(c) < 120);
        int d = depth.getPixel(depth.getWidth() / 2, depth.getHeight() / 2);
        assertTrue(Math.abs(Color.red(d) - Color.blue(d)) < 8);
    }
}
