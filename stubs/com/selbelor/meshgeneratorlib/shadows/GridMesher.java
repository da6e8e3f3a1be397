// Part of the Robolectric stand-in for the app's native library mesh_generator: turns a depth map
// into a grid mesh over the picture, each vertex raised toward the camera by its depth value
// (bright = near) and textured with the picture at the same place.
package com.selbelor.meshgeneratorlib.shadows;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

final class GridMesher {

    /** Most grid cells along the picture's longer side. */
    static final int MAX_CELLS = 200;
    /** Relief of depth 255 over depth 0, in picture widths. */
    static final float RELIEF = 0.25f;

    private GridMesher() {
    }

    /** An 8-bit colour picture (RGBA, RGB or gray, as the wrappers pass it) as BGR. */
    static Mat toBgr(Mat picture) {
        Mat bgr = new Mat();
        if (picture.channels() == 4) {
            Imgproc.cvtColor(picture, bgr, Imgproc.COLOR_RGBA2BGR);
        } else if (picture.channels() == 3) {
            Imgproc.cvtColor(picture, bgr, Imgproc.COLOR_RGB2BGR);
        } else {
            Imgproc.cvtColor(picture, bgr, Imgproc.COLOR_GRAY2BGR);
        }
        return bgr;
    }

    /** An 8-bit depth map (RGB, RGBA or gray) as one gray channel. */
    static Mat toGray(Mat depth) {
        Mat gray = new Mat();
        if (depth.channels() == 4) {
            Imgproc.cvtColor(depth, gray, Imgproc.COLOR_RGBA2GRAY);
        } else if (depth.channels() == 3) {
            Imgproc.cvtColor(depth, gray, Imgproc.COLOR_RGB2GRAY);
        } else {
            depth.copyTo(gray);
        }
        return gray;
    }

    /**
     * A grid over a width x height picture (mesh space of MeshModel), z = zOffset + relief * depth /
     * 255, the depth map sampled at the same relative place as the vertex.
     */
    static MeshPart build(String name, String texture, int width, int height, Mat depthGray,
                          float relief, float zOffset) {
        double aspect = (double) height / width;
        double step = Math.max(1.0, (Math.max(width, height) - 1) / (double) MAX_CELLS);
        int nx = Math.max(2, (int) Math.round((width - 1) / step) + 1);
        int ny = Math.max(2, (int) Math.round((height - 1) / step) + 1);

        int depthWidth = depthGray.cols();
        int depthHeight = depthGray.rows();
        Mat continuous = depthGray.isContinuous() ? depthGray : depthGray.clone();
        byte[] depth = new byte[depthWidth * depthHeight];
        continuous.get(0, 0, depth);
        if (continuous != depthGray) continuous.release();

        MeshPart part = new MeshPart();
        part.name = name;
        part.texture = texture;
        part.positions = new float[nx * ny * 3];
        part.uvs = new float[nx * ny * 2];
        for (int iy = 0; iy < ny; iy++) {
            float v = (float) iy / (ny - 1);
            int dy = Math.round(v * (depthHeight - 1));
            for (int ix = 0; ix < nx; ix++) {
                float u = (float) ix / (nx - 1);
                int dx = Math.round(u * (depthWidth - 1));
                int d = depth[dy * depthWidth + dx] & 0xff;
                int i = iy * nx + ix;
                part.positions[i * 3] = u - 0.5f;
                part.positions[i * 3 + 1] = (float) ((0.5f - v) * aspect);
                part.positions[i * 3 + 2] = zOffset + relief * d / 255f;
                part.uvs[i * 2] = u;
                part.uvs[i * 2 + 1] = v;
            }
        }
        part.indices = new int[(nx - 1) * (ny - 1) * 6];
        int k = 0;
        for (int iy = 0; iy < ny - 1; iy++) {
            for (int ix = 0; ix < nx - 1; ix++) {
                int topLeft = iy * nx + ix;
                int bottomLeft = topLeft + nx;
                // Counter-clockwise seen from the camera on +z.
                part.indices[k++] = topLeft;
                part.indices[k++] = bottomLeft;
                part.indices[k++] = topLeft + 1;
                part.indices[k++] = topLeft + 1;
                part.indices[k++] = bottomLeft;
                part.indices[k++] = bottomLeft + 1;
            }
        }
        return part;
    }
}
