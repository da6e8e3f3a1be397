/*
 * Drives LucidPixWallpaperService's engine as a wallpaper host would and checks its private state
 * by reflection: the viewer, its rendering flag, its Filament scene and engine, and the engine's
 * image and depth paths. setUp starts PreviewScreen so that frames come as the looper clock moves.
 * waitFor pumps the main looper until a condition holds or 30 seconds pass. One test stores image
 * and depth paths in the default MMKV store first; the other removes those keys so the engine must
 * supply its demo pair.
 */
package com.selbelor.lucidpix.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;

import com.google.android.filament.Engine;
import com.google.android.filament.Scene;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.ui.preview.PreviewScreen;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.meshgeneratorlib.GLTFAsset;
import com.selbelor.recorder.GltfRecorder;
import com.selbelor.recorder.GltfRecorderTest.HolderWithSurface;
import com.selbelor.recorder.Renderer2;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The wallpaper engine from its host's calls: create, visible, hidden, destroy, drawing the photo
 * the share sheet stored, else the bundled demo pair.
 */
@RunWith(RobolectricTestRunner.class)
public class LucidPixWallpaperServiceTest {

    private Application app;

    @Before
    public void setUp() {
        // The viewer's frame loop re-posts itself each vsync: frames come only as the clock moves.
        app = PreviewScreen.start();
    }

    /**
     * Builds a 60x80 picture. With depth set, the left half (x < 30) is grey 210 and the right
     * half is grey 40, a single depth step. Otherwise it is a gradient whose red reaches 59*4 =
     * 236 and blue 79*3 = 237, both within 0..255.
     */
    private File picture(String name, boolean depth) {
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 60; x++) {
                int d = x < 30 ? 210 : 40;
                bitmap.setPixel(x, y, depth ? Color.rgb(d, d, d) : Color.rgb(x * 4, 30, y * 3));
            }
        }
        File file = new File(app.getCacheDir(), name);
        BitmapUtils.saveBitmap(bitmap, file);
        return file;
    }

    /**
     * Walks up the superclasses because the field may be declared on a parent of the runtime
     * class. NoSuchFieldException is thrown only once Object has been passed without a match.
     */
    private static Object field(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * The looper is idled once more after the loop, so work posted at the last moment has run even
     * on timeout. Callers assert afterwards rather than relying on waitFor to fail.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reflective errors are wrapped in an unchecked AssertionError, so this can be used inside a
     * BooleanSupplier lambda. A null viewer gives null, which waitFor reads as not yet shown.
     */
    private static GLTFAsset shownAsset(WallpaperService.Engine engine) {
        try {
            Renderer2 viewer = (Renderer2) field(engine, "viewer");
            return viewer == null ? null : viewer.getAsset();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private WallpaperService.Engine createdEngine(HolderWithSurface holder) {
        // create() runs the service's onCreate before onCreateEngine, and the engine then gets
        // onCreate with the holder, the same order a host follows.
        LucidPixWallpaperService service = Robolectric.buildService(LucidPixWallpaperService.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(holder);
        return engine;
    }

    @Test
    public void storedPhotoIsDrawnThroughTheEnginesLifecycle() throws Exception {
        File image = picture("shared.jpg", false);
        File depth = picture("shared_depth.jpg", true);
        MmkvStore.getDefaultStore().edit()
                .putString("key_wallpaper_image", image.getAbsolutePath())
                .putString("key_wallpaper_depth", depth.getAbsolutePath())
                .apply();

        // A 1080x1920 surface backed by a SurfaceTexture, which the holder reports as already
        // existing.
        HolderWithSurface holder = new HolderWithSurface(new Surface(new SurfaceTexture(0)), 1080, 1920);
        WallpaperService.Engine engine = createdEngine(holder);
        GltfRecorder viewer = (GltfRecorder) field(engine, "viewer");
        assertNotNull(viewer);
        // The wallpaper's surface was handed to the viewer, and its frame loop runs.
        assertTrue(holder.callbacks > 0);
        assertTrue((Boolean) field(viewer, "rendering"));

        // Visible: the stored pair becomes the mesh the viewer draws.
        engine.onVisibilityChanged(true);
        waitFor(() -> shownAsset(engine) != null);
        GLTFAsset asset = shownAsset(engine);
        assertNotNull(asset);
        assertTrue(asset.isValid());
        Scene scene = (Scene) field(viewer, "scene");
        // A single renderable: the mesh built from the stored pair.
        assertEquals(1, scene.getRenderableCount());
        assertTrue((Boolean) field(viewer, "rendering"));
        // The engine's imagePath equals the stored path, which shows it read the store rather than
        // falling back to the demo pair.
        assertEquals(image.getAbsolutePath(), field(engine, "imagePath"));

        // Hidden: the frame loop stops, the engine and the asset stay.
        engine.onVisibilityChanged(false);
        assertFalse((Boolean) field(viewer, "rendering"));
        // The Filament engine is captured now because after onDestroy the viewer field is null and
        // could no longer be reached.
        Engine filament = (Engine) field(viewer, "engine");
        assertTrue(filament.isValid());
        assertSame(asset, shownAsset(engine));

        // Visible again with the same stored pair: no reload, the loop runs again.
        engine.onVisibilityChanged(true);
        // Idling lets any work posted by the visibility change run before the flag and the asset
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((Boolean) field(viewer, "rendering"));
        assertSame(asset, shownAsset(engine));
        // Showing the same pair again leaves the stored image file in place.
        assertTrue(image.exists());

        // Destroyed: the viewer's engine is torn down and the engine lets go of it.
        engine.onDestroy();
        assertFalse(filament.isValid());
        assertNull(field(engine, "viewer"));
    }

    @Test
    public void withoutAStoredPhotoTheDemoPairIsDrawn() throws Exception {
        // The gltf key is removed as well, so no stored source of any kind is left.
        MmkvStore.getDefaultStore().edit().remove("key_wallpaper_image").remove("key_wallpaper_depth")
                .remove("key_wallpaper_gltf").apply();
        WallpaperService.Engine engine = createdEngine(
                new HolderWithSurface(new Surface(new SurfaceTexture(0)), 1080, 1920));

        engine.onVisibilityChanged(true);
        waitFor(() -> shownAsset(engine) != null);
        assertNotNull(shownAsset(engine));
        // The demo pair was written out as a wallpaper file and its sibling depth file.
        String imagePath = (String) field(engine, "imagePath");
        String depthPath = (String) field(engine, "depthPath");
        assertTrue(new File(imagePath).exists());
        // The demo image and its depth file sit in the same directory, and the depth file's name
        // contains "_depth.".
        assertEquals(new File(imagePath).getParent(), new File(depthPath).getParent());
        assertTrue(depthPath.contains("_depth."));
        // onDestroy releases the viewer and its Filament engine, which the test otherwise leaves
        // running.
        engine.onDestroy();
    }
}
