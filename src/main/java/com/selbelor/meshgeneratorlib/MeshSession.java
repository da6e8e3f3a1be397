/*
 * Wraps a native mesh generator: the constructor creates a native object whose handle every native
 * call takes. generateGltf turns an RGB and a depth bitmap into OpenCV Mats, runs the native
 * processing on them and reads back the glTF bytes as a UTF-8 string. release frees the native
 * object once and zeroes the handle; finalize calls it as a fallback.
 */
package com.selbelor.meshgeneratorlib;

import android.graphics.Bitmap;

import com.selbelor.meshgeneratorlib.bitmap.MatBitmapUtils;

import java.nio.charset.StandardCharsets;

import org.opencv.core.Mat;

public class MeshSession {
    static {
        System.loadLibrary("mesh_generator");
    }

    /**
     * Address of the native object; 0 means not created or already released.
     */
    public long nativeHandle;

    public MeshSession() {
        nativeHandle = nativeInit();
        if (nativeHandle == 0) {
            throw new IllegalStateException("Initialize native object failed!");
        }
    }

    private native long nativeInit();

    private native void nativeRelease(long handle);

    public native void nativeProcessSingleDepth(long handle, long rgbaAddr, long depthRgbaAddr, boolean isGenerateTexture);

    public native void nativeGetGLTFAsset(long handle, long ptr);
    private native byte[] nativeGetGLTFArray(long handle);

    public native void nativeExportResultDepthMap(long handle, long ptr);

    public final String generateGltf(Bitmap rgbBitmap, Bitmap depthBitmap, boolean usage) {
        Mat rgbaMat = MatBitmapUtils.bitmapToBgraMat(rgbBitmap, false);
        Mat depthRgbaMat = MatBitmapUtils.bitmapToBgraMat(depthBitmap, true);
        // The Mats must stay alive until the native calls return, so they are released only after
        // the glTF bytes are read.
        nativeProcessSingleDepth(nativeHandle, rgbaMat.getNativeObjAddr(), depthRgbaMat.getNativeObjAddr(), usage);
        byte[] gltfStream = nativeGetGLTFArray(nativeHandle);
        String gltf = new String(gltfStream, StandardCharsets.UTF_8);
        rgbaMat.release();
        depthRgbaMat.release();

        return gltf;
    }

    public final void release() {
        // Zeroing the handle makes a second call, including the one from finalize, do nothing.
        if (nativeHandle != 0) {
            nativeRelease(nativeHandle);
            nativeHandle = 0;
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
}
