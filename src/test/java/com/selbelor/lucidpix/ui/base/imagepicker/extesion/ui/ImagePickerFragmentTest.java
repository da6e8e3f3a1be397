/*
 * Hosts ImagePickerFragment in a bare activity and feeds it images from two sources. One source is
 * a fake provider registered under MediaStore.AUTHORITY, whose rows the tests insert; the other is
 * files written into AppStorage's images folder. Each test shows the picker through the builder or
 * a raw ConfigEx and then waits for the load by polling the adapter and idling the main looper. It
 * then checks the listed images, their order and depth pairing, selection by click, delivery to
 * the host, and the content observer's registration across stop and start.
 */
package com.selbelor.lucidpix.ui.base.imagepicker.extesion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.nguyenhoanglam.imagepicker.model.Image;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.base.BaseActivity;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.holder.CameraImageAdapter;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.model.ConfigEx;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.model.ImageEx;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.ui.callback.ImagePickerView;
import com.selbelor.util.AppStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerFragmentTest {

    /**
     * Fixed id for the host's FrameLayout; both showing paths add the fragment into this
     * container.
     */
    private static final int CONTAINER_ID = 0x7f0affff;

    /** The device's pictures as MediaStore answers for them. */
    public static class FakeMediaProvider extends ContentProvider {
        /**
         * Static so that the provider instance created by Robolectric and the test code share the
         * same rows; setUp clears the list because static state outlives each test.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the uri, projection, selection and sort order and returns every row in insertion
         * order, so any image left out of a result, such as the row for the missing file, was
         * dropped by the picker and not here.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME});
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Stores the four values in the cursor's column order; the id is taken from the values
         * rather than generated, and the returned uri ends with it.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new Object[]{values.getAsLong(MediaStore.Images.Media._ID),
                    values.getAsString(MediaStore.Images.Media.DISPLAY_NAME),
                    values.getAsString(MediaStore.Images.Media.DATA),
                    values.getAsString(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)});
            return Uri.withAppendedPath(uri, String.valueOf(values.getAsLong(MediaStore.Images.Media._ID)));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * The activity behind the picker: a BaseActivity whose content is a single FrameLayout and
     * which keeps a copy of each list passed to onImagesLoaded.
     */
    public static class HostActivity extends BaseActivity implements ImagePickerView {
        final List<List<Image>> picked = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // setTheme must run before super.onCreate to apply to views inflated afterwards.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER_ID);
            setContentView(container);
        }

        @Override
        public void onLoading() {
        }

        @Override
        public void showMessage(String message) {
        }

        @Override
        public void onEmpty() {
        }

        @Override
        public void onImagesLoaded(List<Image> imageList) {
            // Copied so that later changes to the caller's list do not change what the test reads.
            picked.add(new ArrayList<>(imageList));
        }
    }

    private File deviceDir;
    private ActivityController<HostActivity> controller;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's shadow application grants storage and camera permissions up front, so
        // checks for them succeed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // AppStorage gets its context here, before savePhotos asks it for the images folder.
        AppStorage.getInstance().context = app;
        FakeMediaProvider.rows.clear();
        // Registers the fake provider under the MediaStore authority, so image queries through the
        // content resolver reach it.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        // Device images live under the cache dir; their MediaStore DATA paths point here, apart
        // from AppStorage's images folder.
        deviceDir = new File(app.getCacheDir(), "DCIM");
        deviceDir.mkdirs();
        // setup() takes the host through create, start and resume, so the activity is resumed
        // before any picker is shown.
        controller = Robolectric.buildActivity(HostActivity.class).setup();
    }

    @After
    public void tearDown() {
        // Walks back through pause and stop before destroy, in lifecycle order.
        controller.pause().stop().destroy();
    }

    /**
     * Writes three bytes, not a real image, so tests depend only on paths and modification times;
     * for example, 3,000,000 versus 1,000,000 decides which saved photo counts as newer.
     */
    private static File write(File file, long time) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        file.setLastModified(time);
        return file;
    }

    /** Puts the file on the device as a MediaStore image of the DCIM bucket. */
    public static void addDeviceImage(long id, File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media._ID, id);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "DCIM");
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * show() adds the fragment, and idling runs the pending main-thread work; every builder in
     * these tests uses the tag "picker", which the lookup relies on.
     */
    private ImagePickerFragment show(ImagePickerExBuilder.ImagePickerExBuilderBase builder) {
        builder.show();
        shadowOf(Looper.getMainLooper()).idle();
        ImagePickerFragment fragment = (ImagePickerFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("picker");
        assertNotNull(fragment);
        return fragment;
    }

    /**
     * Skips the builder by passing a ConfigEx under the "ImagePickerConfig" key; commitNow
     * attaches the fragment synchronously.
     */
    private ImagePickerFragment showConfig(ConfigEx config) {
        Bundle args = new Bundle();
        args.putParcelable("ImagePickerConfig", config);
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(CONTAINER_ID, ImagePickerFragment.newInstance(args), "picker").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return (ImagePickerFragment) controller.get().getSupportFragmentManager().findFragmentByTag("picker");
    }

    /** Waits for the background scan or query and the main-thread delivery of its result. */
    private static List<Image> awaitImages(ImagePickerFragment fragment, int count) throws InterruptedException {
        CameraImageAdapter adapter = fragment.presenter.cameraImageAdapter;
        for (int i = 0; i < 200 && adapter.images.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return adapter.images;
    }

    /**
     * Measuring exactly 600x2000 and laying out creates view holders for the visible positions;
     * with the item animator removed, changes after a click are applied without animation before
     * the looper is idled.
     */
    private static void clickImage(ImagePickerFragment fragment, int position) {
        RecyclerView recyclerView = fragment.presenter.recyclerView;
        recyclerView.setItemAnimator(null);
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 600, 2000);
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        holder.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> paths(List<Image> images) {
        List<String> paths = new ArrayList<>();
        for (Image image : images) {
            paths.add(image.getPath());
        }
        return paths;
    }

    @Test
    public void deviceImagesComeFromMediaStore() throws Exception {
        File first = write(new File(deviceDir, "first.jpg"), 1_000_000L);
        File second = write(new File(deviceDir, "second.jpg"), 2_000_000L);
        addDeviceImage(11, first);
        addDeviceImage(12, second);
        // Only a row is inserted for gone.jpg; the file is never written, and the test expects
        // just the two files that exist.
        addDeviceImage(13, new File(deviceDir, "gone.jpg"));

        ImagePickerFragment fragment = show(ImagePickerExBuilder.create(controller.get(), CONTAINER_ID, "picker")
                .setFolderMode(false));

        List<Image> images = awaitImages(fragment, 2);
        assertEquals(2, images.size());
        assertTrue(paths(images).contains(first.getAbsolutePath()));
        assertTrue(paths(images).contains(second.getAbsolutePath()));
        assertEquals(View.VISIBLE, fragment.presenter.recyclerView.getVisibility());
        // The builder's defaults reach the fragment: the image title of the picker library's builder.
        assertEquals(controller.get().getString(R.string.imagepicker_title_image), fragment.presenter.getTitle());
    }

    /**
     * Neither pair_depth.jpg nor any depth path is given to the fake MediaStore, yet the test
     * expects it as the depth path of pair.jpg, so the picker finds it on disk next to the image.
     */
    @Test
    public void imagesWithADepthFileAreMarked() throws Exception {
        File withDepth = write(new File(deviceDir, "pair.jpg"), 1_000_000L);
        File depth = write(new File(deviceDir, "pair_depth.jpg"), 1_000_000L);
        File plain = write(new File(deviceDir, "plain.jpg"), 2_000_000L);
        addDeviceImage(21, withDepth);
        addDeviceImage(22, plain);

        ConfigEx depthOnly = new ConfigEx();
        // modeType 3 expects only images that have a depth file, each one returned as an ImageEx.
        depthOnly.modeType = 3;
        ImagePickerFragment fragment = showConfig(depthOnly);
        List<Image> images = awaitImages(fragment, 1);
        assertEquals(1, images.size());
        assertTrue(images.get(0) instanceof ImageEx);
        assertEquals(withDepth.getAbsolutePath(), images.get(0).getPath());
        assertEquals(depth.getAbsolutePath(), ((ImageEx) images.get(0)).getDepthPath());
        // Removed before the next fragment is added under the same tag, so the lookup in
        // showConfig finds the new one.
        controller.get().getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();

        ConfigEx mixed = new ConfigEx();
        // modeType 2 expects every image, with ImageEx used exactly for those that have a depth
        // file.
        mixed.modeType = 2;
        fragment = showConfig(mixed);
        images = awaitImages(fragment, 2);
        assertEquals(2, images.size());
        for (Image image : images) {
            assertEquals(image.getPath().equals(withDepth.getAbsolutePath()), image instanceof ImageEx);
        }
        assertTrue(paths(images).contains(plain.getAbsolutePath()));
    }

    /**
     * Writes two image and depth pairs plus an unpaired "defective.jpg" dated between them; the
     * tests expect two images, so the unpaired file is not listed. The array holds the newest pair
     * first.
     */
    private File[] savePhotos() throws IOException {
        File dir = AppStorage.getInstance().getImagesDir();
        File older = write(new File(dir, "older.jpg"), 1_000_000L);
        File olderDepth = write(new File(dir, "older_depth.jpg"), 1_000_000L);
        File newer = write(new File(dir, "newer.jpg"), 3_000_000L);
        File newerDepth = write(new File(dir, "newer_depth.jpg"), 3_000_000L);
        write(new File(dir, "defective.jpg"), 2_000_000L);
        return new File[]{newer, newerDepth, older, olderDepth};
    }

    @Test
    public void saved3dPhotosComeNewestFirstFromTheImagesFolder() throws Exception {
        File[] saved = savePhotos();

        // With setMode(), the picker lists the saved photos from the images folder instead of the
        // MediaStore rows.
        ImagePickerFragment fragment = show(ImagePickerExBuilder.create(controller.get(), CONTAINER_ID, "picker")
                .setFolderMode(false).setMode());

        List<Image> images = awaitImages(fragment, 2);
        assertEquals(2, images.size());
        // Ordered by modification time, newest first: newer (3,000,000) at position 0 and older
        // (1,000,000) at position 1, each with its own depth file.
        assertEquals(saved[0].getAbsolutePath(), images.get(0).getPath());
        assertEquals(saved[1].getAbsolutePath(), ((ImageEx) images.get(0)).getDepthPath());
        assertEquals(saved[2].getAbsolutePath(), images.get(1).getPath());
        assertEquals(saved[3].getAbsolutePath(), ((ImageEx) images.get(1)).getDepthPath());
    }

    @Test
    public void deselectKeepsTheOtherSelectedPhoto() throws Exception {
        File[] saved = savePhotos();
        ImagePickerFragment fragment = show(ImagePickerExBuilder.create(controller.get(), CONTAINER_ID, "picker")
                .setFolderMode(false).setAllowMultiple(true).setMode());
        awaitImages(fragment, 2);
        // The adapter's live selection list, read again after each click.
        List<Image> selection = fragment.presenter.cameraImageAdapter.selectedImages;

        clickImage(fragment, 0);
        clickImage(fragment, 1);
        assertEquals(2, selection.size());
        // Clicking position 1 again toggles it off, leaving only the newer photo at position 0.
        clickImage(fragment, 1);

        assertEquals(1, selection.size());
        assertEquals(saved[0].getAbsolutePath(), selection.get(0).getPath());
    }

    @Test
    public void singlePickReachesTheHost() throws Exception {
        File[] saved = savePhotos();
        ImagePickerFragment fragment = show(ImagePickerExBuilder.create(controller.get(), CONTAINER_ID, "picker")
                .setFolderMode(false).setAllowMultiple(false).setMode());
        awaitImages(fragment, 2);

        clickImage(fragment, 1);

        List<List<Image>> picked = controller.get().picked;
        assertEquals(1, picked.size());
        assertEquals(1, picked.get(0).size());
        assertEquals(saved[2].getAbsolutePath(), picked.get(0).get(0).getPath());
        assertEquals(saved[3].getAbsolutePath(), ((ImageEx) picked.get(0).get(0)).getDepthPath());
    }

    /**
     * The fragment holds exactly one observer on the MediaStore images uri while started; it
     * removes the observer on stop and registers it again on start.
     */
    @Test
    public void watchesMediaStoreOnlyWhileStarted() throws Exception {
        show(ImagePickerExBuilder.create(controller.get(), CONTAINER_ID, "picker").setFolderMode(false));
        Application app = RuntimeEnvironment.getApplication();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(images).size());

        controller.pause().stop();
        assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(images).size());

        controller.start().resume();
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(images).size());
    }
}
