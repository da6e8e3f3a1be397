/*
 * Processes depth-map bitmaps by converting them to OpenCV BGRA matrices, running either a native
 * distortion or OpenCV min-max normalization, and converting back to a bitmap. Only the distortion
 * needs the native handle, which the constructor creates and rejects if it is 0. release frees the
 * handle once and zeroes it, with finalize as a fallback. Both conversion methods release their
 * temporary matrices only after the result bitmap is built.
 */
package com.selbelor.meshgeneratorlib;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.selbelor.meshgeneratorlib.bitmap.MatBitmapUtils;

import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;

public class DepthmapProcessor {
    static {
        System.loadLibrary("mesh_generator");
    }

    private long handle;

    public DepthmapProcessor() {
        handle = nativeInit();
        if (handle == 0) {
            throw new IllegalStateException("Initialize native object failed!");
        }
    }

    public final Bitmap distortDepth(Bitmap depth, List<PointF> vanishPoints, float zoomFactor) {
        Mat depthIm = MatBitmapUtils.bitmapToBgraMat(depth, true);
        Mat distortedDepth = new Mat();

        // The native side writes into distortedDepth through its address, so that Mat must stay
        // alive until matToBitmap has produced the result.
        nativeDistortDepth(handle, depthIm.getNativeObjAddr(), vanishPoints, zoomFactor, distortedDepth.getNativeObjAddr());

        Bitmap result = MatBitmapUtils.matToBitmap(distortedDepth);
        depthIm.release();
        distortedDepth.release();
        return result;
    }

    /**
     * Static, so it needs no native handle. Min-max scaling maps the lowest value to 0 and the
     * highest to 255. With inputs spanning 20..220, a value of 120 becomes about 128.
     */
    public static Bitmap normalizeDepth(Bitmap depth) {
        Mat depthIm = MatBitmapUtils.bitmapToBgraMat(depth, true);
        Mat normalizedDepth = new Mat();

        Core.normalize(depthIm, normalizedDepth, 0, 255, Core.NORM_MINMAX);

        Bitmap result = MatBitmapUtils.matToBitmap(normalizedDepth);
        depthIm.release();
        normalizedDepth.release();
        return result;
    }

    /**
     * Zeroing the handle makes a second call, such as the one from finalize, do nothing.
     */
    public final void release() {
        if (handle != 0) {
            nativeRelease(handle);
            handle = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    private native long nativeInit();

    private native void nativeRelease(long handle);

    private native void nativeDistortDepth(long handle, long depthImAdr, List<PointF> vanishPoints,
                                           float zoomFactor, long distortedDepthAdr);
}
