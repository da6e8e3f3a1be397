/*
 * Wraps a native glTF asset from the mesh_generator library, identified by a handle from
 * nativeInit that the constructor rejects if it is 0. JSON arrives either as a string or from a
 * file, which is read and decoded as UTF-8 first. It then passes through two native steps, load
 * and parse, and loading reports true only when both succeed. Images and other data are read back
 * through native methods keyed by the handle. release frees the handle once and zeroes it, with
 * finalize as a fallback.
 */
package com.selbelor.meshgeneratorlib;

import android.graphics.Bitmap;
import android.renderscript.Float2;
import android.renderscript.Float3;

import timber.log.Timber;

import com.selbelor.meshgeneratorlib.bitmap.MatBitmapUtils;
import com.selbelor.util.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.opencv.core.Mat;

public class GLTFAsset {
    static {
        System.loadLibrary("mesh_generator");
    }

    public long handle;

    public GLTFAsset() {
        handle = nativeInit();
        if (handle == 0) {
            throw new IllegalStateException("Initialize native object failed!");
        }
    }

    /**
     * Dispatches on the runtime type to the matching native overload: Integer to int, Float to
     * float, Float2 to two floats, Float3 to three. Any other type, including null, Double or
     * Long, is silently ignored, so pass 1.0f rather than 1.0.
     */
    public final <T> void setFilterParameter(String paramName, T paramValue) {
        if (paramValue instanceof Integer) {
            nativeSetFilterParameter(handle, paramName, (Integer) paramValue);
        } else if (paramValue instanceof Float) {
            nativeSetFilterParameter(handle, paramName, (Float) paramValue);
        } else if (paramValue instanceof Float2) {
            nativeSetFilterParameter(handle, paramName, ((Float2) paramValue).x, ((Float2) paramValue).y);
        } else if (paramValue instanceof Float3) {
            nativeSetFilterParameter(handle, paramName, ((Float3) paramValue).x, ((Float3) paramValue).y, ((Float3) paramValue).z);
        }
    }

    public final boolean isValid() {
        return nativeIsValid(handle);
    }

    public final boolean loadGltfFile(File gltfFile) {
        // Returns false without reading when either FileUtils check fails, and false when reading
        // yields null.
        if (!FileUtils.depthFileExists(gltfFile) || !FileUtils.isGltfFile(gltfFile)) {
            Timber.d("loadGltfFromJsonFile: wrong file");
            return false;
        }
        byte[] data = FileUtils.readBytes(gltfFile);
        if (data == null) {
            Timber.d("loadGltfFromJsonFile: load file failed");
            return false;
        }
        return loadGltfFromJson(new String(data, StandardCharsets.UTF_8));
    }

    public final boolean loadGltfFromJson(String json) {
        // Parsing runs only if the native load succeeded, so true means both steps succeeded.
        boolean result = nativeLoadGltfFromJson(handle, json);
        if (!result) {
            return false;
        }
        return parseAsset();
    }

    native int nativeGetTotalSize(long handle);

    private boolean parseAsset() {
        return nativeParseGltfAsset(handle);
    }

    public final Bitmap getColorImage() {
        Mat colorMat = new Mat();
        // The last argument selects the image: 1 here and 2 in getSecondaryImage. On failure the
        // empty Mat is released and null is returned; on success the Mat is released after
        // conversion to an ARGB bitmap.
        if (!nativeGetImage(handle, colorMat.getNativeObjAddr(), 1)) {
            colorMat.release();
            return null;
        }
        Bitmap bitmap = MatBitmapUtils.matToArgbBitmap(colorMat);
        colorMat.release();
        return bitmap;
    }

    public final Bitmap getSecondaryImage() {
        Mat secondaryMat = new Mat();
        if (!nativeGetImage(handle, secondaryMat.getNativeObjAddr(), 2)) {
            secondaryMat.release();
            return null;
        }
        Bitmap bitmap = MatBitmapUtils.matToArgbBitmap(secondaryMat);
        secondaryMat.release();
        return bitmap;
    }

    public native void nativeAddWatermark(long handle, long watermark, float posX, float posY, float width, float height);

    public native void nativeClearExtensions(long handle);

    public native void nativeGetCameraResult(long handle, CameraResult result);

    public native byte[] nativeGetGLTFArray(long handle);

    public native boolean nativeGetImage(long handle, long mat, int type);

    public native void nativeGetMeshBuffer(long glbHandle, int index, MeshBuffer result);

    public native int nativeGetMeshBufferCount(long handle);

    public native void nativeRemoveWatermark(long handle);

    public native void nativeSetFilterName(long handle, String filterName);

    public native boolean nativeSetImage(long handle, long mat, int type);

    private native long nativeInit();

    private native boolean nativeParseGltfAsset(long handle);

    private native void nativeRelease(long handle);

    private native void nativeSetFilterParameter(long handle, String paramName, int paramValue);

    private native void nativeSetFilterParameter(long handle, String paramName, float paramValue);

    private native void nativeSetFilterParameter(long handle, String paramName, float paramValueX, float paramValueY);

    private native void nativeSetFilterParameter(long handle, String paramName, float paramValueX, float paramValueY, float paramValueZ);

    private native boolean nativeIsValid(long handle);

    private native boolean nativeLoadGltfFromJson(long handle, String json);

    /**
     * Zeroing the handle makes repeated calls, including the one from finalize, do nothing. Native
     * methods called afterwards receive 0 as the handle.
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
}
