package com.selbelor.meshgeneratorlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeshSessionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** 40x30 picture with a colour that changes across it. */
    public static Bitmap colorPicture() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                bitmap.setPixel(x, y, Color.rgb(x * 6, y * 8, 90));
            }
        }
        return bitmap;
    }

    /** 20x15 depth map: near (200) on the left half, far (50) on the right half. */
    public static Bitmap depthMap() {
        Bitmap bitmap = Bitmap.createBitmap(20, 15, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 15; y++) {
            for (int x = 0; x < 20; x++) {
                int d = x < 10 ? 200 : 50;
                bitmap.setPixel(x, y, Color.rgb(d, d, d));
            }
        }
        return bitmap;
    }

    private static float z(MeshBuffer buffer, int vertex) {
        return ByteBuffer.wrap(buffer.buffer).order(ByteOrder.LITTLE_ENDIAN)
                .getFloat(buffer.position_offset + vertex * 12 + 8);
    }

    @Test
    public void generatedGltfLoadsBackWithItsImagesAndMesh() throws Exception {
        MeshSession session = new MeshSession();
        String gltf = session.generateGltf(colorPicture(), depthMap(), true);
        session.release();

        // Through a .gltf file, as saved photos are read.
        File file = folder.newFile("photo.gltf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(gltf.getBytes(StandardCharsets.UTF_8));
        }
        GLTFAsset asset = new GLTFAsset();
        assertTrue(asset.loadGltfFile(file));
        assertTrue(asset.isValid());

        Bitmap color = asset.getColorImage();
        assertEquals(40, color.getWidth());
        assertEquals(30, color.getHeight());
        assertEquals(Color.rgb(5 * 6, 7 * 8, 90), color.getPixel(5, 7));
        Bitmap depth = asset.getSecondaryImage();
        assertEquals(20, depth.getWidth());
        assertEquals(15, depth.getHeight());
        assertEquals(200, Color.red(depth.getPixel(2, 3)));
        assertEquals(50, Color.red(depth.getPixel(17, 3)));

        assertEquals(1, asset.nativeGetMeshBufferCount(asset.handle));
        MeshBuffer mesh = new MeshBuffer();
        asset.nativeGetMeshBuffer(asset.handle, 0, mesh);
        // One vertex per picture pixel, two triangles per cell between them.
        assertEquals(40 * 30, mesh.vertice_count);
        assertEquals(39 * 29 * 6, mesh.indices_count);
        assertTrue(mesh.index_type_short);
        assertFalse(mesh.isWatermark);
        Bitmap texture = mesh.getTextureBitmap();
        assertEquals(40, texture.getWidth());
        assertEquals(30, texture.getHeight());
        // The near half of the depth map stands out in front of the far half.
        assertTrue(z(mesh, 0) > z(mesh, 39));

        CameraResult camera = new CameraResult();
        asset.nativeGetCameraResult(asset.handle, camera);
        assertEquals(0.75, (camera.orthoCameraTop - camera.orthoCameraBottom)
                / (camera.orthoCameraRight - camera.orthoCameraLeft), 1e-6);
        assertTrue(camera.positionZ > z(mesh, 0) && camera.positionZ < camera.far);

        assertTrue(new ModelResult(asset).getByteCount() > 40 * 30 * 3);
        asset.release();
    }

    @Test
    public void badGltfIsRefused() throws Exception {
        MeshSession session = new MeshSession();
        String gltf = session.generateGltf(colorPicture(), depthMap(), false);
        session.release();

        GLTFAsset asset = new GLTFAsset();
        assertFalse(asset.loadGltfFromJson("not a gltf"));
        assertFalse(asset.loadGltfFromJson("{\"asset\":{\"version\":\"1.0\"}}"));
        // Indices read from past the end of the buffer.
        assertFalse(asset.loadGltfFromJson(gltf.replaceFirst("\"count\":(\\d+),\"type\":\"SCALAR\"", "\"count\":$1,\"type\":\"SCALAR\",\"byteOffset\":1000000")));
        assertFalse(asset.isValid());
        assertEquals(0, asset.nativeGetMeshBufferCount(asset.handle));
        assertEquals(null, asset.getColorImage());

        File notGltf = folder.newFile("photo.jpg");
        assertFalse(asset.loadGltfFile(notGltf));

        assertTrue(asset.loadGltfFromJson(gltf));
        assertTrue(asset.isValid());
        assertNotNull(asset.getColorImage());
        asset.release();
    }
}
