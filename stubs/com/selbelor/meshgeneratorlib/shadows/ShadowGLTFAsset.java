// Robolectric stand-in for the native side (library mesh_generator) of
// com.selbelor.meshgeneratorlib.GLTFAsset: holds a glTF asset (loaded from glTF JSON or filled by
// MeshSession / MeshInpainter) and serves its images, mesh buffers, camera, filter and watermark.
package com.selbelor.meshgeneratorlib.shadows;

import com.selbelor.meshgeneratorlib.CameraResult;
import com.selbelor.meshgeneratorlib.GLTFAsset;
import com.selbelor.meshgeneratorlib.MeshBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLTFAsset.class)
public class ShadowGLTFAsset {

    /** One native asset: the document last accepted and the model parsed from it (or handed in). */
    static final class Asset {
        JSONObject document;
        MeshModel model;

        void setModel(MeshModel newModel) {
            if (model != null) model.release();
            model = newModel;
        }
    }

    @Implementation
    protected static void __staticInitializer__() {
        OpenCvNatives.load();
    }

    private static Asset asset(long handle) {
        return NativeObjects.get(handle, Asset.class);
    }

    private static MeshModel model(long handle) {
        Asset asset = asset(handle);
        return asset == null ? null : asset.model;
    }

    @Implementation
    protected long nativeInit() {
        return NativeObjects.put(new Asset());
    }

    @Implementation
    protected void nativeRelease(long handle) {
        Asset asset = asset(handle);
        if (asset != null) {
            NativeObjects.remove(handle);
            asset.setModel(null);
        }
    }

    /** Accepts the text when it is a glTF 2.x JSON document. */
    @Implementation
    protected boolean nativeLoadGltfFromJson(long handle, String json) {
        Asset asset = asset(handle);
        if (asset == null || json == null) {
            return false;
        }
        try {
            asset.document = GltfCodec.parseDocument(json);
            return true;
        } catch (JSONException e) {
            asset.document = null;
            return false;
        }
    }

    /** Reads buffers, meshes, images, camera and filter of the accepted document. */
    @Implementation
    protected boolean nativeParseGltfAsset(long handle) {
        Asset asset = asset(handle);
        if (asset == null || asset.document == null) {
            return false;
        }
        try {
            asset.setModel(GltfCodec.read(asset.document));
            return true;
        } catch (JSONException | RuntimeException e) {
            asset.setModel(null);
            return false;
        }
    }

    /** An asset is valid once it holds at least one mesh. */
    @Implementation
    protected boolean nativeIsValid(long handle) {
        MeshModel model = model(handle);
        return model != null && !model.parts.isEmpty();
    }

    @Implementation
    protected int nativeGetTotalSize(long handle) {
        MeshModel model = model(handle);
        return model == null ? 0 : model.totalSize();
    }

    @Implementation
    protected byte[] nativeGetGLTFArray(long handle) {
        MeshModel model = model(handle);
        if (model == null) {
            return new byte[0];
        }
        return GltfCodec.write(model).getBytes(StandardCharsets.UTF_8);
    }

    /** type 1 colour picture, 2 depth map, 3 revised picture; copied into mat as stored (BGR / gray). */
    @Implementation
    protected boolean nativeGetImage(long handle, long mat, int type) {
        MeshModel model = model(handle);
        String name = MeshModel.imageName(type);
        Mat image = model == null || name == null ? null : model.images.get(name);
        if (image == null) {
            return false;
        }
        image.copyTo(new BorrowedMat(mat));
        return true;
    }

    /** Stores a copy of mat (BGR / BGRA / gray) as the image of the type. */
    @Implementation
    protected boolean nativeSetImage(long handle, long mat, int type) {
        MeshModel model = model(handle);
        String name = MeshModel.imageName(type);
        if (model == null || name == null) {
            return false;
        }
        Mat image = new BorrowedMat(mat);
        if (image.empty()) {
            return false;
        }
        model.setImage(name, image.clone());
        return true;
    }

    /** watermark: a BGRA Mat; posX, posY, width, height: its place in the picture's unit square centred on 0. */
    @Implementation
    protected void nativeAddWatermark(long handle, long watermark, float posX, float posY, float width, float height) {
        MeshModel model = model(handle);
        if (model == null) {
            return;
        }
        model.setWatermark(new BorrowedMat(watermark).clone(), posX, posY, width, height);
    }

    @Implementation
    protected void nativeRemoveWatermark(long handle) {
        MeshModel model = model(handle);
        if (model != null) {
            model.removeWatermark();
        }
    }

    /** Drops the filter extension (name and parameters). */
    @Implementation
    protected void nativeClearExtensions(long handle) {
        MeshModel model = model(handle);
        if (model != null) {
            model.clearExtensions();
        }
    }

    @Implementation
    protected void nativeSetFilterName(long handle, String filterName) {
        MeshModel model = model(handle);
        if (model != null) {
            model.filterName = filterName;
        }
    }

    @Implementation
    protected void nativeSetFilterParameter(long handle, String paramName, int paramValue) {
        setParameter(handle, paramName, paramValue);
    }

    @Implementation
    protected void nativeSetFilterParameter(long handle, String paramName, float paramValue) {
        setParameter(handle, paramName, new float[]{paramValue});
    }

    @Implementation
    protected void nativeSetFilterParameter(long handle, String paramName, float paramValueX, float paramValueY) {
        setParameter(handle, paramName, new float[]{paramValueX, paramValueY});
    }

    @Implementation
    protected void nativeSetFilterParameter(long handle, String paramName, float paramValueX, float paramValueY,
                                            float paramValueZ) {
        setParameter(handle, paramName, new float[]{paramValueX, paramValueY, paramValueZ});
    }

    /** A continuous copy of the texture, BGR (gray is widened to it) or BGRA. */
    private static Mat texturePixels(Mat texture) {
        Mat pixels = new Mat();
        if (texture.channels() == 1) {
            Imgproc.cvtColor(texture, pixels, Imgproc.COLOR_GRAY2BGR);
        } else {
            texture.copyTo(pixels);
        }
        return pixels;
    }

    private static void setParameter(long handle, String name, Object value) {
        MeshModel model = model(handle);
        if (model != null) {
            model.filterParameters.put(name, value);
        }
    }

    @Implementation
    protected void nativeGetCameraResult(long handle, CameraResult result) {
        MeshModel model = model(handle);
        if (model == null || result == null) {
            return;
        }
        result.positionX = model.positionX;
        result.positionY = model.positionY;
        result.positionZ = model.positionZ;
        result.lookAtX = model.lookAtX;
        result.lookAtY = model.lookAtY;
        result.lookAtZ = model.lookAtZ;
        result.near = model.near;
        result.far = model.far;
        result.orthoCameraLeft = model.orthoLeft;
        result.orthoCameraRight = model.orthoRight;
        result.orthoCameraBottom = model.orthoBottom;
        result.orthoCameraTop = model.orthoTop;
    }

    @Implementation
    protected int nativeGetMeshBufferCount(long handle) {
        MeshModel model = model(handle);
        return model == null ? 0 : model.parts.size();
    }

    /**
     * Fills result with mesh index: one byte array holding the indices (indices_length bytes, 16-bit
     * when index_type_short), then float3 positions at position_offset, then float2 uvs at
     * uv_offset, little-endian; the texture as BGR (3 channels) or BGRA bytes, row by row; the
     * filter (name before '-', lookup type after it) and its clickCoord for meshes other than the
     * watermark.
     */
    @Implementation
    protected void nativeGetMeshBuffer(long glbHandle, int index, MeshBuffer result) {
        MeshModel model = model(glbHandle);
        if (model == null || result == null || index < 0 || index >= model.parts.size()) {
            return;
        }
        MeshPart part = model.parts.get(index);
        boolean shortIndices = part.shortIndices();
        int indicesLength = part.indices.length * (shortIndices ? 2 : 4);
        int positionOffset = (indicesLength + 3) / 4 * 4;
        int uvOffset = positionOffset + part.positions.length * 4;
        ByteBuffer bytes = ByteBuffer.allocate(uvOffset + part.uvs.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i : part.indices) {
            if (shortIndices) {
                bytes.putShort((short) i);
            } else {
                bytes.putInt(i);
            }
        }
        bytes.position(positionOffset);
        for (float f : part.positions) {
            bytes.putFloat(f);
        }
        for (float f : part.uvs) {
            bytes.putFloat(f);
        }
        result.index_type_short = shortIndices;
        result.buffer = bytes.array();
        result.indices_length = indicesLength;
        result.position_offset = positionOffset;
        result.uv_offset = uvOffset;
        result.vertice_count = part.vertexCount();
        result.indices_count = part.indices.length;
        result.isWatermark = part.watermark;

        Mat texture = part.texture == null ? null : model.images.get(part.texture);
        if (texture != null) {
            Mat pixels = texturePixels(texture);
            result.texture_width = pixels.cols();
            result.texture_height = pixels.rows();
            result.texture_channel = pixels.channels();
            result.texture = new byte[(int) (pixels.total() * pixels.channels())];
            pixels.get(0, 0, result.texture);
            pixels.release();
        }

        result.clickCoordX = -1;
        result.clickCoordY = -1;
        if (!part.watermark && model.filterName != null) {
            String name = model.filterName;
            int dash = name.indexOf('-');
            result.filter_name = dash < 0 ? name : name.substring(0, dash);
            int lookupType = 0;
            if (dash >= 0) {
                try {
                    lookupType = Integer.parseInt(name.substring(dash + 1));
                } catch (NumberFormatException ignored) {
                    // A suffix that is no number names no lookup table.
                }
            }
            result.filter_lookup_type = lookupType;
            Object click = model.filterParameters.get("clickCoord");
            if (click instanceof float[] && ((float[]) click).length >= 2) {
                result.clickCoordX = ((float[]) click)[0];
                result.clickCoordY = ((float[]) click)[1];
            }
        }
    }
}
