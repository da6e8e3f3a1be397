// Part of the Robolectric stand-in for the app's native library mesh_generator (and the
// System.loadLibrary("opencv_java4") it rests on): loads OpenCV's Java natives from org.bytedeco once.
package com.selbelor.meshgeneratorlib.shadows;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public final class OpenCvNatives {

    private static boolean loaded;

    private OpenCvNatives() {
    }

    public static synchronized void load() {
        if (!loaded) {
            Loader.load(opencv_java.class);
            loaded = true;
        }
    }
}
