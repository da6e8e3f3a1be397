/*
 * Checks BitmapUtils under Robolectric: choosing a sample size from decoded bounds, center
 * cropping, merging an overlay with bounds checks, encoding to Base64 and back, and decoding
 * camera JPEG bytes upright from their EXIF orientation. Each test builds its own bitmaps or temp
 * file, so the tests share no state and can run in any order.
 */
package com.selbelor.lucidpix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    /**
     * Fills only outWidth and outHeight, the two fields a bounds-only decode sets, so
     * calculateInSampleSize can be tested without any real image data.
     */
    private static BitmapFactory.Options bounds(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return options;
    }

    @Test
    public void sampleSizeNeverDecodesBelowTheRequest() {
        // 4000x3000 divided by 4 is exactly 1000x750, which still meets the request. At 1001 wide,
        // 4 would give 1000 (too small), so the result drops to 2 (2000 wide) rather than 3. A
        // source already smaller than the request stays at 1.
        assertEquals(4, BitmapUtils.calculateInSampleSize(bounds(4000, 3000), 1000, 750));
        assertEquals(2, BitmapUtils.calculateInSampleSize(bounds(4000, 3000), 1001, 750));
        assertEquals(1, BitmapUtils.calculateInSampleSize(bounds(800, 600), 1000, 750));
    }

    @Test
    public void centerCropKeepsSameSizeSourceAndCropsToRequest() {
        Bitmap source = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        // assertSame shows that a request equal to the source size returns the very same object
        // rather than a copy.
        assertSame(source, BitmapUtils.centerCropBitmap(source, 400, 200));

        // A 2:1 source cropped to 1:1 must still come out at exactly the requested size.
        Bitmap cropped = BitmapUtils.centerCropBitmap(source, 100, 100);
        assertEquals(100, cropped.getWidth());
        assertEquals(100, cropped.getHeight());
    }

    @Test
    public void mergeRequiresOverlayInsideBase() {
        Bitmap base = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Bitmap overlay = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);

        // 60 + 40 = 100 fits exactly against the base's edge. At 61 it would reach 101 and is
        // refused. A negative offset, an overlay larger than the base (the swapped call) and a
        // null overlay all give null rather than throwing.
        assertNotNull(BitmapUtils.mergeBitmaps(base, overlay, 60, 60));
        assertNull(BitmapUtils.mergeBitmaps(base, overlay, 61, 0));
        assertNull(BitmapUtils.mergeBitmaps(base, overlay, -1, 0));
        assertNull(BitmapUtils.mergeBitmaps(overlay, base, 0, 0));
        assertNull(BitmapUtils.mergeBitmaps(base, null, 0, 0));
    }

    @Test
    public void base64OutputDecodesBackToTheImage() {
        Bitmap image = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        String encoded = BitmapUtils.encodeToBase64(image, 0);
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode compares just the size, because the compressed round trip need not
        // keep the pixel values.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        assertEquals(8, options.outWidth);
        assertEquals(6, options.outHeight);
    }

    @Test
    public void cameraBytesWhoseExifTurnsThemDecodeUpright() throws Exception {
        // A landscape JPEG whose EXIF says to turn it by 90 degrees is a portrait picture.
        File file = File.createTempFile("camera", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Bitmap.compress writes no orientation tag, so the tag is added afterwards through
            // ExifInterface before the bytes are read back.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        byte[] jpeg = Files.readAllBytes(file.toPath());

        // blockingFirst waits for the first bitmap emitted on the io scheduler, so the assertions
        // run after decoding has finished.
        Bitmap decoded = BitmapUtils.loadByteArrayBitmapRx(RuntimeEnvironment.getApplication(), jpeg, 0, 0)
                .subscribeOn(Schedulers.io()).blockingFirst();
        // The 40x20 landscape source turned by 90 degrees must come out with its sides swapped, as
        // 20x40.
        assertEquals(20, decoded.getWidth());
        assertEquals(40, decoded.getHeight());
    }
}
