package com.selbelor.lucidpix.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.holder.CameraImageAdapter;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.ui.ImagePickerFragment;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.ui.ImagePickerFragmentTest;
import com.selbelor.util.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The main screen embeds the picker over the device's photos, and a pick opens the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPickerTest {

    @Test
    public void pickedDevicePhotoOpensInTheEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        AppStorage.getInstance().context = app;
        FirebaseAuth.getInstance().signInAnonymously();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.setupContentProvider(ImagePickerFragmentTest.FakeMediaProvider.class, MediaStore.AUTHORITY);
        File photo = new File(app.getCacheDir(), "DCIM/holiday.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        ImagePickerFragmentTest.addDeviceImage(31L, photo);

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_MODE, 2)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.picker_container);
        assertTrue(fragment instanceof ImagePickerFragment);
        RecyclerView recyclerView = fragment.getView().findViewById(R.id.recyclerView);
        CameraImageAdapter adapter = (CameraImageAdapter) recyclerView.getAdapter();
        for (int i = 0; i < 200 && adapter.images.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int position = -1;
        for (int i = 0; i < adapter.images.size(); i++) {
            Image image = adapter.images.get(i);
            if (image.getPath().equals(photo.getAbsolutePath())) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        assertEquals(View.VISIBLE, recyclerView.getVisibility());

        recyclerView.setItemAnimator(null);
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 600, 2000);
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(
                position + adapter.getItemCount() - adapter.images.size());
        assertNotNull(holder);
        holder.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.EDIT_ACTIVITY, next.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), next.getStringExtra(MainActivity.EXTRA_IMG_PATH));
        assertEquals(2, next.getIntExtra(MainActivity.EXTRA_MODE, 0));
    }
}
