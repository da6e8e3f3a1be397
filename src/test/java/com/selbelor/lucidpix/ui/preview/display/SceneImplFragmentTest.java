/*
 * Drives the preview fragment inside a minimal host activity under Robolectric and checks what it
 * ends up showing for each kind of input. The colour and depth fixtures are drawn pixel by pixel
 * and saved to the cache directory. show() builds a resumed host and commits the fragment, and the
 * tests then poll through waitFor until an asset or the error group appears. A colour and depth
 * pair or a saved glTF leads to an asset, while an empty-mesh glTF, a missing depth path or a
 * stalled run leads to the error group with a toast. The timeout test replaces RxJava's io and
 * computation schedulers, and tearDown resets them after every test.
 */
package com.selbelor.lucidpix.ui.preview.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.preferences.SharedPrefsAppPreferences;
import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.model.photo.GltfPhoto;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.base.BaseActivity;
import com.selbelor.lucidpix.ui.preview.PreviewScreen;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.meshgeneratorlib.GLTFAsset;
import com.selbelor.meshgeneratorlib.MeshSession;
import com.selbelor.recorder.GltfRecorder;

import io.reactivex.Scheduler;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The preview scene run from its host: a colour + depth pair becomes the asset the viewer shows,
 * and the error paths end in the warning group.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneImplFragmentTest {

    /**
     * Id given to the host's only view, the FrameLayout that show() adds the fragment into; the
     * fragment's own views are then looked up through the fragment, not through this id.
     */
    private static final int CONTAINER_ID = 0x7f0afffe;

    /**
     * Minimal host whose layout is just the container; it answers the fragment's listener calls
     * with fixed values: the watermark state is passed back unchanged, the distort level is always
     * 40 and face processing is reported as off.
     */
    public static class HostActivity extends BaseActivity implements SceneImplFragment.ChildListener {
        boolean loading;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so the theme is in place when the activity's views are
            // created.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER_ID);
            setContentView(container);
        }

        /**
         * Records the last loading state the fragment reports; these tests check progress through
         * the fragment instead.
         */
        @Override public void setLoading(boolean loading) { this.loading = loading; }
        @Override public void onRenderFinished(File file, int result) { }
        @Override public void onPhotoUpdated(IPhoto photo) { }
        @Override public boolean resolveWatermarkState(boolean play) { return play; }
        @Override public int getFaceDistortLevel() { return 40; }
        @Override public boolean isFaceProcessingActive() { return false; }
    }

    private Application app;
    private ActivityController<HostActivity> controller;

    @Before
    public void setUp() {
        // The returned application supplies the cache directory for the fixtures, the string
        // resources for the toast checks and the preferences read after a run.
        app = PreviewScreen.start();
    }

    @After
    public void tearDown() {
        // Clears the scheduler handlers installed by meshThatNeverFinishesTimesOut, so any later
        // test gets the normal io and computation schedulers back.
        RxJavaPlugins.reset();
    }

    /** 64x48 picture whose colour changes across it, saved as a file. */
    private File colourFile() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                // Red grows with x, green grows with y and blue is fixed: pixel (0,0) is
                // rgb(0,0,90) and pixel (63,47) is rgb(252,235,90). The first test relies on that
                // top-left corner staying blue-heavy after the JPEG save.
                bitmap.setPixel(x, y, Color.rgb(x * 4, y * 5, 90));
            }
        }
        File file = new File(app.getCacheDir(), "pair.jpg");
        BitmapUtils.saveBitmap(bitmap, file);
        return file;
    }

    /** 32x24 depth map: near on the left half, far on the right. */
    private File depthFile() {
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 32; x++) {
                // Only two levels: 200 for x from 0 to 15 and 50 for x from 16 to 31. At 32x24 the
                // map keeps the same 4:3 shape as the 64x48 colour picture, at half the size.
                int d = x < 16 ? 200 : 50;
                bitmap.setPixel(x, y, Color.rgb(d, d, d));
            }
        }
        File file = new File(app.getCacheDir(), "pair_depth.jpg");
        BitmapUtils.saveBitmap(bitmap, file);
        return file;
    }

    private SceneImplFragment show(IPhoto photo) {
        // setup() takes the host through create, start and resume. Each call replaces controller,
        // so a previous host has to be destroyed before show() is called again.
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        SceneImplFragment fragment = SceneImplFragment.newInstance(photo, false, 0f, false);
        // commitNow adds the fragment synchronously, so its view and viewer already exist when
        // this method returns.
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(CONTAINER_ID, fragment, "SceneImplFragment").commitNow();
        return fragment;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Every wait in this class goes through here, so they all share the same limits passed to
        // PreviewScreen.waitFor.
        PreviewScreen.waitFor(done, 30000, 10);
    }

    private static View view(SceneImplFragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    private static boolean rendering(SceneImplFragment fragment) throws Exception {
        // Reads GltfRecorder's private rendering flag by reflection. field.get throws if viewer is
        // null or is not a GltfRecorder, so this is only called before the host is destroyed.
        Field field = GltfRecorder.class.getDeclaredField("rendering");
        field.setAccessible(true);
        return (Boolean) field.get(fragment.viewer);
    }

    @Test
    public void colourAndDepthPairEndsAsTheShownAsset() throws Exception {
        File rgb = colourFile();
        File depth = depthFile();
        SceneImplFragment fragment = show(new BasicPhoto(rgb.getAbsolutePath(), depth.getAbsolutePath(), 1L, false));

        // Resumed: the viewer exists, its surface is in the holder and its frame loop runs.
        assertNotNull(fragment.viewer);
        assertTrue(rendering(fragment));
        // The viewer's surface must be the first child of the fragment's holder view.
        assertEquals(fragment.viewer.getSurfaceView(), ((android.view.ViewGroup) view(fragment, R.id.fragment_container)).getChildAt(0));

        // The asset is produced asynchronously, so the test polls until the fragment exposes it.
        waitFor(() -> fragment.getGltfAsset() != null);
        GLTFAsset asset = fragment.getGltfAsset();
        assertNotNull(asset);
        assertTrue(asset.isValid());
        // The single pair yields exactly one mesh buffer in the native asset.
        assertEquals(1, asset.nativeGetMeshBufferCount(asset.handle));
        // The mesh is textured with the pair's picture, at its 4:3 shape.
        Bitmap texture = asset.getColorImage();
        // Checks 4:3 without division: 64x48 gives 64*3 = 192 = 48*4.
        assertEquals(texture.getWidth() * 3, texture.getHeight() * 4);
        // The top-left pixel was written as rgb(0,0,90); the loose bounds absorb changes from JPEG
        // compression and resizing.
        assertTrue(Color.blue(texture.getPixel(0, 0)) > 60 && Color.red(texture.getPixel(0, 0)) < 40);
        assertEquals(View.GONE, view(fragment, R.id.group_viewer_error).getVisibility());
        // An unsaved photo without the purchase shows the watermark once the asset is shown.
        assertEquals(View.VISIBLE, view(fragment, R.id.preview_water_mark).getVisibility());
        // The run's size and time are kept for the next sizing choice.
        SharedPrefsAppPreferences prefs = new SharedPrefsAppPreferences(app);
        // A time of zero still passes; the timeout test shows that a negative value, -1, is what a
        // failed run stores.
        assertTrue(prefs.getMeshGenerateTime() >= 0);
        assertTrue(prefs.getMeshGenerateImageWidth() > 0);

        // Paused: the frame loop stops; destroyed: the viewer is released.
        controller.pause();
        assertFalse(rendering(fragment));
        controller.stop().destroy();
        assertNull(fragment.viewer);
    }

    @Test
    public void savedGltfIsShownAndABadOneIsRefused() throws Exception {
        MeshSession session = new MeshSession();
        // Reuses the same fixtures: the colour picture is center-cropped to 64x48 and both bitmaps
        // go through MeshSession to build the glTF text saved as good.gltf.
        Bitmap rgb = BitmapUtils.centerCropBitmap(android.graphics.BitmapFactory.decodeFile(colourFile().getAbsolutePath()), 64, 48);
        Bitmap depth = android.graphics.BitmapFactory.decodeFile(depthFile().getAbsolutePath());
        String json = session.generateGltf(rgb, depth, true);
        // Only the JSON text is used after this point, so the session is released right after
        // producing it.
        session.release();
        File good = new File(app.getCacheDir(), "good.gltf");
        write(good, json);

        SceneImplFragment fragment = show(new GltfPhoto(good.getAbsolutePath(), 2L));
        waitFor(() -> fragment.getGltfAsset() != null);
        assertNotNull(fragment.getGltfAsset());
        // A saved photo carries no watermark.
        assertEquals(View.INVISIBLE, view(fragment, R.id.preview_water_mark).getVisibility());
        // The first host is torn down here because the next show() overwrites controller.
        controller.pause().stop().destroy();

        File bad = new File(app.getCacheDir(), "bad.gltf");
        // A glTF with a valid header and an empty meshes array; the fragment has to refuse it with
        // the error group, no asset and the generate-preview toast.
        write(bad, "{\"asset\":{\"version\":\"2.0\"},\"meshes\":[]}");
        SceneImplFragment refused = show(new GltfPhoto(bad.getAbsolutePath(), 3L));
        waitFor(() -> view(refused, R.id.group_viewer_error).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(refused, R.id.group_viewer_error).getVisibility());
        assertNull(refused.getGltfAsset());
        assertEquals(app.getString(R.string.error_generate_preview), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingDepthEndsInTheErrorGroup() throws Exception {
        File rgb = colourFile();
        // A null depth path is the input under test.
        SceneImplFragment fragment = show(new BasicPhoto(rgb.getAbsolutePath(), null, 1L, false));
        waitFor(() -> view(fragment, R.id.group_viewer_error).getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, view(fragment, R.id.group_viewer_error).getVisibility());
        assertNull(fragment.getGltfAsset());
        assertEquals(app.getString(R.string.error_generate_preview), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void meshThatNeverFinishesTimesOut() throws Exception {
        // The depth load (on io) never runs; the computation clock is the test's.
        TestScheduler clock = new TestScheduler();
        // An executor that drops every command, so work scheduled on io is accepted but never
        // runs.
        Scheduler stalled = Schedulers.from(new Executor() {
            @Override public void execute(Runnable command) { }
        });
        // The handlers are installed before show(), so the fragment's pipeline gets the replaced
        // schedulers when it subscribes.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxJavaPlugins.setIoSchedulerHandler(s -> stalled);

        File rgb = colourFile();
        File depth = depthFile();
        SceneImplFragment fragment = show(new BasicPhoto(rgb.getAbsolutePath(), depth.getAbsolutePath(), 1L, false));
        // Right after show() the run has started and nothing has completed, so the progress
        // indicator is up.
        assertTrue(fragment.isProgressShowing());

        // The clock is moved off the main thread, where the colour load may run; the main looper
        // keeps running for the picture loader's callbacks meanwhile.
        Thread mover = new Thread(() -> clock.advanceTimeBy(15000 * 3 * 3 + 1000, TimeUnit.MILLISECONDS));
        mover.start();
        // The test waits for the mover to finish first, so every action due within the advanced
        // time has run before the error group is checked.
        waitFor(() -> !mover.isAlive());
        waitFor(() -> view(fragment, R.id.group_viewer_error).getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, view(fragment, R.id.group_viewer_error).getVisibility());
        assertNull(fragment.getGltfAsset());
        // The timeout also has to take the progress indicator down.
        assertFalse(fragment.isProgressShowing());
        assertEquals(app.getString(R.string.gen_scene_timeout), ShadowToast.getTextOfLatestToast());
        // A timeout makes the next run step down one preset.
        assertEquals(-1L, new SharedPrefsAppPreferences(app).getMeshGenerateTime());
    }

    private static void write(File file, String text) throws Exception {
        // try-with-resources closes the stream even if the write throws; the text is written as
        // UTF-8 bytes.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
