/*
 * Tests GltfRecorder, taken from ViewerFactory, on a mesh that MeshSession builds from a 40x30
 * colour picture and a 20x15 depth map. PreviewScreen.start makes the main looper's clock drive
 * frames, so frames(n) advancing 16 ms at a time yields n frames. Each test hands the viewer a
 * surface first, then calls start and setAsset, and ends with capture and pause. Private fields
 * (scene, engine, camera, renderItems, cameraMovement) are read by reflection, so renaming them
 * breaks these tests. HolderWithSurface is also used by the wallpaper test.
 */
package com.selbelor.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.filament.Camera;
import com.google.android.filament.MaterialInstance;
import com.google.android.filament.RenderableManager;
import com.google.android.filament.Scene;
import com.google.android.filament.Texture;
import com.selbelor.lucidpix.ui.preview.PreviewScreen;
import com.selbelor.meshgeneratorlib.CameraResult;
import com.selbelor.meshgeneratorlib.GLTFAsset;
import com.selbelor.meshgeneratorlib.MeshSession;
import com.selbelor.render.filter.MonochromeFilter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GltfRecorderTest {

    private Context context;
    private GltfRecorder recorder;

    @Before
    public void setUp() {
        // One frame each 16 ms of the looper's clock, as a display's vsync.
        context = PreviewScreen.start();
        // The factory's viewer is cast to GltfRecorder, so its private fields can be read through
        // GltfRecorder.class.
        recorder = (GltfRecorder) ViewerFactory.getInstance().createViewer(context);
    }

    /** 40x30 picture with a colour that changes across it. */
    private static Bitmap colorPicture() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                // Red runs from 0 to 39*6 = 234 and green from 0 to 29*8 = 232, with blue fixed at
                // 90, so every pixel has a colour that locates it.
                bitmap.setPixel(x, y, Color.rgb(x * 6, y * 8, 90));
            }
        }
        return bitmap;
    }

    /** 20x15 depth map: near (200) on the left half, far (50) on the right half. */
    private static Bitmap depthMap() {
        Bitmap bitmap = Bitmap.createBitmap(20, 15, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 15; y++) {
            for (int x = 0; x < 20; x++) {
                int d = x < 10 ? 200 : 50;
                bitmap.setPixel(x, y, Color.rgb(d, d, d));
            }
        }
        return bitmap;
    }

    private static GLTFAsset asset() {
        MeshSession session = new MeshSession();
        // generateGltf returns glTF JSON text. The session is released once the text exists, and
        // loading is asserted so a failure shows up here rather than later.
        String gltf = session.generateGltf(colorPicture(), depthMap(), true);
        session.release();
        GLTFAsset asset = new GLTFAsset();
        assertTrue(asset.loadGltfFromJson(gltf));
        return asset;
    }

    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each idleFor advances the looper clock by one 16 ms vsync step and runs the frame
            // callbacks due by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        Field field = GltfRecorder.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(recorder);
    }

    private static float[] position(Camera camera) {
        // getPosition fills the given three-element array and returns it.
        return camera.getPosition(new float[3]);
    }

    private static double distance(float[] a, double x, double y, double z) {
        return Math.sqrt((a[0] - x) * (a[0] - x) + (a[1] - y) * (a[1] - y) + (a[2] - z) * (a[2] - z));
    }

    @Test
    public void showsTheAssetsMeshWithItsPictureAndRendersFrames() throws Exception {
        // The surface arrives before start, as the frame loop needs it in order to run.
        PreviewScreen.surfaceArrives(recorder.getSurfaceView(), 1080, 1440);
        GLTFAsset asset = asset();

        // As SceneFragment shows an asset and then resumes.
        recorder.start();
        recorder.setAsset(asset);
        recorder.reset();
        recorder.release();
        // After release the viewer still holds the same asset.
        assertEquals(asset, recorder.getAsset());

        Scene scene = field("scene");
        assertEquals(1, scene.getRenderableCount());
        // The entity of the first render item, used to read its material and buffers through the
        // RenderableManager.
        int entity = ((List<com.selbelor.render.filament.Renderable>) field("renderItems")).get(0).getId();
        com.google.android.filament.Engine engine = field("engine");
        RenderableManager rm = engine.getRenderableManager();
        MaterialInstance material = rm.getMaterialInstanceAt(rm.getInstance(entity), 0);
        assertEquals("lucid", material.getMaterial().getName());
        Texture baseColor = (Texture) material.getParameter("baseColor");
        assertEquals(40, baseColor.getWidth(0));
        assertEquals(30, baseColor.getHeight(0));
        // Pixel (5,7) sits at index 7*40 + 5 = 285 and was set to rgb(30, 56, 90). OR-ing with
        // 0xff000000 forces the alpha opaque, so only the colour is compared. The texture is
        // 40x30, the picture's size rather than the depth map's.
        assertEquals(Color.rgb(5 * 6, 7 * 8, 90), baseColor.getPixels()[7 * 40 + 5] | 0xff000000);
        // 40x30 vertices, two triangles per cell.
        assertEquals(40 * 30, rm.getVertexBufferAt(rm.getInstance(entity), 0).getVertexCount());
        assertEquals(39 * 29 * 6, rm.getIndexBufferAt(rm.getInstance(entity), 0).getIndexCount());

        // The frame loop runs once the surface exists: the camera is put on its orbit of the look point.
        Camera camera = field("camera");
        CameraResult result = new CameraResult();
        // The asset's camera parameters are read natively into result's public fields.
        asset.nativeGetCameraResult(asset.handle, result);
        frames(3);
        float[] eye = position(camera);
        // The orbit radius is the distance from the rest position to the look point, with z
        // clamped by min(positionZ, far). For example, positionZ 12 with far 10 uses 10.
        double orbit = Math.sqrt(Math.pow(result.positionX - result.lookAtX, 2) + Math.pow(result.positionY - result.lookAtY, 2)
                + Math.pow(Math.min(result.positionZ, result.far) - result.lookAtZ, 2));
        // The tolerance is relative to the radius (1e-4 of it), so the check holds for scenes of
        // any size.
        assertEquals(orbit, distance(eye, result.lookAtX, result.lookAtY, result.lookAtZ), orbit * 1e-4);

        // A filter reaches the mesh as its material.
        recorder.setScene(new MonochromeFilter());
        // The same entity now has a material named "monochrome", so the filter replaced the mesh's
        // material in place.
        assertEquals("monochrome", rm.getMaterialInstanceAt(rm.getInstance(entity), 0).getMaterial().getName());

        // capture() stops the loop; pause() tears everything down.
        recorder.capture();
        recorder.pause();
        // After pause the Filament engine is invalid and the viewer no longer holds an asset.
        assertFalse(engine.isValid());
        assertEquals(null, recorder.getAsset());
    }

    @Test
    public void cameraMovementSwingsTheCameraAroundItsOwnPlaceLookingAtTheSamePoint() throws Exception {
        PreviewScreen.surfaceArrives(recorder.getSurfaceView(), 1080, 1440);
        GLTFAsset asset = asset();
        CameraResult result = new CameraResult();
        asset.nativeGetCameraResult(asset.handle, result);
        // The same z clamp as the orbit radius, giving the camera's rest place.
        double restZ = Math.min(result.positionZ, result.far);

        recorder.start();
        recorder.setAsset(asset);
        recorder.release();
        // Two frames let the loop place the camera before any movement is chosen.
        frames(2);

        // Orbit, 20 frames a loop.
        recorder.setMode(0);
        recorder.setQuality(4);
        Camera camera = field("camera");
        double distance = Math.sqrt(Math.pow(result.positionX - result.lookAtX, 2) + Math.pow(result.positionY - result.lookAtY, 2)
                + Math.pow(restZ - result.lookAtZ, 2));
        // The largest allowed swing is the rest distance times tan 5°. For example, a distance of
        // 10 gives about 10 * 0.0875 = 0.875.
        double swing = distance * Math.tan(Math.toRadians(5));
        com.selbelor.meshgeneratorlib.CameraMovement movement = field("cameraMovement");
        java.util.Map<Integer, float[]> byStep = new java.util.HashMap<>();
        double farthest = 0;
        for (int i = 0; i < 60; i++) {
            frames(1);
            float[] eye = position(camera);
            // Measured from the camera's rest place, not from the look point.
            double off = distance(eye, result.positionX, result.positionY, restZ);
            // The camera stays near its own place (not near the point it looks at)...
            assertTrue("frame " + i + " off by " + off, off <= swing * 1.01);
            farthest = Math.max(farthest, off);
            // ...and keeps looking at the same point.
            float[] forward = camera.getForwardVector(new float[3]);
            double toLook = distance(eye, result.lookAtX, result.lookAtY, result.lookAtZ);
            // Only the z part of the forward vector is checked. It must equal the z part of the
            // unit vector from the eye to the look point.
            assertEquals((result.lookAtZ - eye[2]) / toLook, forward[2], 1e-3);
            // Each step of the loop puts the camera in the same place every time round.
            float[] before = byStep.put(movement.nativeGetMovementStep(movement.handle), eye);
            if (before != null) {
                assertEquals(before[0], eye[0], 1e-3);
                assertEquals(before[1], eye[1], 1e-3);
            }
        }
        // The camera must reach more than 90% of the allowed swing, which shows it really moved
        // rather than stayed at rest.
        assertTrue(farthest > swing * 0.9);
        // More than 10 distinct steps across 60 frames, so the movement's steps advance rather
        // than repeat one value.
        assertTrue(byStep.size() > 10);

        // render() ends the movement: the camera is back on its orbit from input.
        recorder.render();
        frames(1);
        // Checks only that the camera can still be read after render() and one frame.
        assertNotNull(position(camera));
        recorder.capture();
        recorder.pause();
    }

    /**
     * A SurfaceHolder whose surface exists, as the system hands it to surface callbacks (and the
     * wallpaper host to its engine); counts the callbacks added to it.
     */
    public static final class HolderWithSurface implements SurfaceHolder {
        private final Surface surface;
        private final Rect frame;
        /**
         * Counts addCallback calls only; removeCallback does not lower it.
         */
        public int callbacks;

        public HolderWithSurface(Surface surface, int width, int height) {
            this.surface = surface;
            this.frame = new Rect(0, 0, width, height);
        }

        /**
         * Callbacks are counted but never invoked; the surface simply already exists.
         */
        @Override public void addCallback(Callback callback) { callbacks++; }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        /**
         * No software canvas is offered; both lockCanvas variants return null.
         */
        @Override public Canvas lockCanvas() { return null; }
        @Override public Canvas lockCanvas(Rect dirty) { return null; }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        /**
         * Returns the same Rect instance every time, set to (0, 0, width, height) by the
         * constructor.
         */
        @Override public Rect getSurfaceFrame() { return frame; }
        @Override public Surface getSurface() { return surface; }
    }
}
