// Part of the Robolectric stand-in for the app's native library mesh_generator: the content of a
// glTF asset (named images, meshes, orthographic camera, filter extension, watermark).
//
// Mesh space: the picture spans x in [-0.5, 0.5] and y in [-a/2, a/2] (a = height / width, y up),
// relief toward the camera on +z; the camera looks down -z at the origin.
package com.selbelor.meshgeneratorlib.shadows;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.opencv.core.Mat;

final class MeshModel {

    static final String COLOR = "color";
    static final String DEPTH = "depth";
    static final String REVISED = "revised";
    static final String WATERMARK = "watermark";

    static final double CAMERA_DISTANCE = 2.0;
    static final double NEAR = 0.1;
    static final double FAR = 10.0;

    /** Images by name, BGR / BGRA / gray 8-bit Mats owned by the model. */
    final Map<String, Mat> images = new LinkedHashMap<>();
    final List<MeshPart> parts = new ArrayList<>();

    double positionX, positionY, positionZ;
    double lookAtX, lookAtY, lookAtZ;
    double near, far;
    double orthoLeft, orthoRight, orthoBottom, orthoTop;

    String filterName;
    /** Filter parameters by name: Integer, or float[] of 1 to 3 values. */
    final Map<String, Object> filterParameters = new LinkedHashMap<>();

    /** The image type numbers of GLTFAsset.nativeGetImage / nativeSetImage. */
    static String imageName(int type) {
        switch (type) {
            case 1:
                return COLOR;
            case 2:
                return DEPTH;
            case 3:
                return REVISED;
            default:
                return null;
        }
    }

    /** An orthographic camera framing the whole picture of the given height / width. */
    void frame(double aspect) {
        positionX = 0;
        positionY = 0;
        positionZ = CAMERA_DISTANCE;
        lookAtX = 0;
        lookAtY = 0;
        lookAtZ = 0;
        near = NEAR;
        far = FAR;
        orthoLeft = -0.5;
        orthoRight = 0.5;
        orthoBottom = -aspect / 2;
        orthoTop = aspect / 2;
    }

    /** height / width of the picture, from the camera's frame. */
    double aspect() {
        double width = orthoRight - orthoLeft;
        return width > 0 ? (orthoTop - orthoBottom) / width : 1;
    }

    void setImage(String name, Mat image) {
        Mat old = images.put(name, image);
        if (old != null && old != image) {
            old.release();
        }
    }

    /**
     * Puts the watermark image on a quad just in front of the relief. u, v, w, h place it in the
     * unit square of the picture centred on 0, v growing downward.
     */
    void setWatermark(Mat image, float u, float v, float w, float h) {
        removeWatermark();
        double aspect = aspect();
        float z = 0;
        for (MeshPart part : parts) {
            z = Math.max(z, part.maxZ());
        }
        z += 0.01f;
        float left = u;
        float right = u + w;
        float top = (float) (-v * aspect);
        float bottom = (float) (-(v + h) * aspect);
        MeshPart part = new MeshPart();
        part.name = WATERMARK;
        part.watermark = true;
        part.texture = WATERMARK;
        part.positions = new float[]{
                left, top, z,
                right, top, z,
                left, bottom, z,
                right, bottom, z};
        part.uvs = new float[]{0, 0, 1, 0, 0, 1, 1, 1};
        part.indices = new int[]{0, 2, 1, 1, 2, 3};
        parts.add(part);
        setImage(WATERMARK, image);
    }

    void removeWatermark() {
        for (Iterator<MeshPart> it = parts.iterator(); it.hasNext(); ) {
            if (it.next().watermark) {
                it.remove();
            }
        }
        Mat image = images.remove(WATERMARK);
        if (image != null) {
            image.release();
        }
    }

    void clearExtensions() {
        filterName = null;
        filterParameters.clear();
    }

    /** Bytes held: image pixels and mesh arrays. */
    int totalSize() {
        long size = 0;
        for (Mat image : images.values()) {
            size += image.total() * image.elemSize();
        }
        for (MeshPart part : parts) {
            size += part.byteCount();
        }
        return (int) Math.min(Integer.MAX_VALUE, size);
    }

    MeshModel copy() {
        MeshModel model = new MeshModel();
        for (Map.Entry<String, Mat> entry : images.entrySet()) {
            model.images.put(entry.getKey(), entry.getValue().clone());
        }
        for (MeshPart part : parts) {
            model.parts.add(part.copy());
        }
        model.positionX = positionX;
        model.positionY = positionY;
        model.positionZ = positionZ;
        model.lookAtX = lookAtX;
        model.lookAtY = lookAtY;
        model.lookAtZ = lookAtZ;
        model.near = near;
        model.far = far;
        model.orthoLeft = orthoLeft;
        model.orthoRight = orthoRight;
        model.orthoBottom = orthoBottom;
        model.orthoTop = orthoTop;
        model.filterName = filterName;
        for (Map.Entry<String, Object> entry : filterParameters.entrySet()) {
            Object value = entry.getValue();
            model.filterParameters.put(entry.getKey(),
                    value instanceof float[] ? ((float[]) value).clone() : value);
        }
        return model;
    }

    void release() {
        for (Mat image : images.values()) {
            image.release();
        }
        images.clear();
        parts.clear();
    }
}
