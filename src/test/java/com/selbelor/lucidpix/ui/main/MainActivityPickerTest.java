/*
 * Opens the main screen in frame mode over a fake device media store holding one yellow JPEG, taps
 * that photo's tile in the embedded picker, and follows the started intent into the editor and
 * then into the preview. The preview's colour and depth files are decoded and sampled at the
 * centre and a corner. Main-looper idling follows each click or start so the posted work runs, and
 * polling loops wait for work that finishes off the main thread.
 */
package com.selbelor.lucidpix.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.holder.CameraImageAdapter;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.ui.ImagePickerFragment;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.ui.ImagePickerFragmentTest;
import com.selbelor.lucidpix.ui.edit.EditActivity;
import com.selbelor.lucidpix.ui.preview.PreviewScreen;
import com.selbelor.util.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The main screen embeds the picker over the device's photos, and a pick opens the editor in its
 * frame mode; converting there opens the preview with the photo in the frame and the frame's depth.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MainActivityPickerTest {

    @Test
    public void pickedDevicePhotoOpensInTheEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The picker reads storage and may offer the camera, so both permissions are granted
        // before any activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // AppStorage is a singleton that needs a context before any code asks it for directories.
        AppStorage.getInstance().context = app;
        FirebaseAuth.getInstance().signInAnonymously();
        // Idling lets the anonymous sign-in's main-thread callbacks run before the screen starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Registers the fake provider under the MediaStore authority, so the picker's queries
        // reach the image added below instead of an empty store.
        Robolectric.setupContentProvider(ImagePickerFragmentTest.FakeMediaProvider.class, MediaStore.AUTHORITY);
        File photo = new File(app.getCacheDir(), "DCIM/holiday.jpg");
        photo.getParentFile().mkdirs();
        // A flat 300x400 yellow picture, so any sampled pixel inside the photo has a known colour.
        Bitmap picture = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(240, 220, 30));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Lists the file in the fake store under id 31, with the JPEG's absolute path as its path.
        ImagePickerFragmentTest.addDeviceImage(31L, photo);

        // The "frame" mode extra must reach the editor intent unchanged; it is checked below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_MODE, "frame")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.picker_container);
        assertTrue(fragment instanceof ImagePickerFragment);
        RecyclerView recyclerView = fragment.getView().findViewById(R.id.recyclerView);
        CameraImageAdapter adapter = (CameraImageAdapter) recyclerView.getAdapter();
        // Images load asynchronously: this polls up to 200 times at 20 ms, about 4 seconds, idling
        // the main looper each round until the adapter has images.
        for (int i = 0; i < 200 && adapter.images.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Stays -1 if no image matches; when paths repeat, the last match wins.
        int position = -1;
        for (int i = 0; i < adapter.images.size(); i++) {
            Image image = adapter.images.get(i);
            if (image.getPath().equals(photo.getAbsolutePath())) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        assertEquals(View.VISIBLE, recyclerView.getVisibility());

        // Without an animator, the layout below binds the tiles at once rather than leaving them
        // mid-animation.
        recyclerView.setItemAnimator(null);
        // A detached RecyclerView has no size and lays out no children; a fixed 600x2000 pass
        // makes the tiles exist so a view holder can be found.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 600, 2000);
        // The adapter holds items ahead of the images, such as a camera tile. The offset shifts
        // the image index into adapter positions: with 1 extra item, image index 0 is adapter
        // position 1.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(
                position + adapter.getItemCount() - adapter.images.size());
        assertNotNull(holder);
        holder.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.EDIT_ACTIVITY, next.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), next.getStringExtra(MainActivity.EXTRA_IMG_PATH));
        assertEquals("frame", next.getStringExtra(MainActivity.EXTRA_MODE));
        // The intent carries the selected frame's name, so a frame must already be selected when
        // the tile is clicked.
        assertNotNull(main.selectedMask);
        assertEquals(main.selectedMask.getName(), next.getStringExtra(MainActivity.EXTRA_FRAME_NAME));

        // The editor opens in its frame mode with that frame: the frame bar and its convert button.
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.edit_bottom_layout).getVisibility());
        ImageView overlay = editor.findViewById(R.id.mask_view);
        // The frame overlay loads asynchronously; convert is pressed only once it shows a
        // drawable.
        PreviewScreen.waitFor(() -> overlay.getDrawable() != null);
        editor.findViewById(R.id.generate_btn).performClick();
        Intent preview = null;
        // Polls up to 400 times, about 20 ms each, for the activity started by the convert button.
        for (int i = 0; i < 400 && preview == null; i++) {
            PreviewScreen.waitFor(() -> true, 0, 20);
            preview = shadowOf(editor).getNextStartedActivity();
        }
        assertNotNull("no preview opened", preview);

        // The colour file shows the photo inside the frame's border; the depth file is the frame's depth.
        IPhoto pair = preview.getParcelableExtra("extra_photo");
        Bitmap colour = BitmapFactory.decodeFile(pair.getRgbPath());
        // The photo's centre keeps its yellow within 12 per channel, while the corner pixel at (2,
        // 2) shows the frame's border rather than the photo.
        assertNear(Color.rgb(240, 220, 30), colour.getPixel(colour.getWidth() / 2, colour.getHeight() / 2), 12);
        assertFar(Color.rgb(240, 220, 30), colour.getPixel(2, 2), 12);
        Bitmap depth = BitmapFactory.decodeFile(pair.getDepthPath());
        // In the depth file, the centre's red channel is below 40 and the border's is above 200.
        assertTrue(Color.red(depth.getPixel(depth.getWidth() / 2, depth.getHeight() / 2)) < 40);
        assertTrue(Color.red(depth.getPixel(2, 2)) > 200);
        PreviewScreen.screenshot(editor.getWindow().getDecorView(), new File("target/screens/EditActivity-frame.png"));
    }

    /**
     * Passes only if every channel is within the tolerance: expected (240, 220, 30) and actual
     * (235, 225, 40) differ by 5, 5 and 10, so 12 passes. The failure message is the actual colour
     * in hex.
     */
    private static void assertNear(int expected, int actual, int tolerance) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
                && Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance);
    }

    /**
     * Passes if at least one channel differs by more than the tolerance, so a pixel that matches
     * in two channels can still count as far.
     */
    private static void assertFar(int unexpected, int actual, int tolerance) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(unexpected) - Color.red(actual)) > tolerance
                || Math.abs(Color.green(unexpected) - Color.green(actual)) > tolerance
                || Math.abs(Color.blue(unexpected) - Color.blue(actual)) > tolerance);
    }
}
