// Robolectric stand-in for the native side (library mesh_generator) of
// com.selbelor.meshgeneratorlib.DepthmapProcessor: distorts a depth map about its vanishing points
// (each pixel zoomed by zoomFactor about the vanishing point nearest to it).
package com.selbelor.meshgeneratorlib.shadows;

import android.graphics.PointF;

import com.selbelor.meshgeneratorlib.DepthmapProcessor;

import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DepthmapProcessor.class)
public class ShadowDepthmapProcessor {

    /** The native processor keeps no state between calls. */
    static final class Processor {
    }

    @Implementation
    protected static void __staticInitializer__() {
        OpenCvNatives.load();
    }

    @Implementation
    protected long nativeInit() {
        return NativeObjects.put(new Processor());
    }

    @Implementation
    protected void nativeRelease(long handle) {
        if (NativeObjects.get(handle, Processor.class) != null) {
            NativeObjects.remove(handle);
        }
    }

    /**
     * vanishPoints are in pixels of the depth map. Each output pixel p shows the input at
     * v + (p - v) / zoomFactor, v its nearest vanishing point: zoomFactor above 1 magnifies the
     * depth about v, below 1 shrinks it. Without vanishing points, or with a zoomFactor that is not
     * positive, the depth is copied unchanged.
     */
    @Implementation
    protected void nativeDistortDepth(long handle, long depthImAdr, List<PointF> vanishPoints,
                                      float zoomFactor, long distortedDepthAdr) {
        if (NativeObjects.get(handle, Processor.class) == null) {
            return;
        }
        Mat depth = new BorrowedMat(depthImAdr);
        Mat distorted = new BorrowedMat(distortedDepthAdr);
        if (vanishPoints == null || vanishPoints.isEmpty() || !(zoomFactor > 0)) {
            depth.copyTo(distorted);
            return;
        }
        int width = depth.cols();
        int height = depth.rows();
        float[] mapX = new float[width * height];
        float[] mapY = new float[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                PointF nearest = null;
                float best = Float.MAX_VALUE;
                for (PointF point : vanishPoints) {
                    float dx = x - point.x;
                    float dy = y - point.y;
                    float distance = dx * dx + dy * dy;
                    if (distance < best) {
                        best = distance;
                        nearest = point;
                    }
                }
                mapX[y * width + x] = nearest.x + (x - nearest.x) / zoomFactor;
                mapY[y * width + x] = nearest.y + (y - nearest.y) / zoomFactor;
            }
        }
        Mat matX = new Mat(height, width, CvType.CV_32FC1);
        Mat matY = new Mat(height, width, CvType.CV_32FC1);
        matX.put(0, 0, mapX);
        matY.put(0, 0, mapY);
        Imgproc.remap(depth, distorted, matX, matY, Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE);
        matX.release();
        matY.release();
    }
}
