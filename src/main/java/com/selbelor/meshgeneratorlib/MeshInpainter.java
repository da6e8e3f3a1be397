/*
 * Creates a native object in the mesh_generator library from a JSON configuration string built by
 * merging caller settings over defaults. The constructor throws if the native handle is 0, and
 * release frees it once and zeroes it, with finalize as a fallback.
 */
package com.selbelor.meshgeneratorlib;

import timber.log.Timber;

import com.selbelor.util.AppStorage;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MeshInpainter {
    static {
        System.loadLibrary("mesh_generator");
    }

    public long handle;

    public MeshInpainter(JSONObject configuration) {
        handle = nativeInit(buildConfig(configuration));
        if (handle == 0) {
            throw new IllegalStateException("Initialize native object failed!");
        }
    }

    /**
     * Starts from defaults: debug off, longer_side_len 480, max_cores 4, and an outputFolder in
     * the LucidPix_Debug external directory. Every user key is then copied on top, so a user value
     * replaces a default of the same name. A null userConfig keeps only the defaults.
     */
    private static String buildConfig(JSONObject userConfig) {
        JSONObject config = new JSONObject();
        try {
            config.put("debug", false);
            config.put("longer_side_len", 480);
            config.put("max_cores", 4);
            AppStorage.getInstance();
            config.put("outputFolder", AppStorage.getExternalDir("LucidPix_Debug").getAbsolutePath());
            if (userConfig != null) {
                for (Iterator<String> it = userConfig.keys(); it.hasNext(); ) {
                    String key = it.next();
                    config.put(key, userConfig.get(key));
                }
            }
            return config.toString(4);
        } catch (JSONException e) {
            Timber.e(e);
        }
        // Reached only if building or serializing throws JSONException. The native side then gets
        // a config with debug set to true and none of the defaults.
        return "{\"debug\":true}";
    }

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

    private native long nativeInit(String config);

    private native void nativeRelease(long handle);

    public native void nativeProcessSingleDepth(long handle,
                                                long peakMat,
                                                long peakLeft,
                                                long peakRight);
}
