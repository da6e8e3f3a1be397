// Part of the Robolectric stand-in for the app's native library mesh_generator (and the
// System.loadLibrary("opencv_java4") it rests on): loads OpenCV's Java natives from org.bytedeco once.
package com.selbelor.meshgeneratorlib.shadows;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class OpenCvNatives {

    private static boolean loaded;

    private OpenCvNatives() {
    }

    public static synchronized void load() {
        if (!loaded) {
            String path = null;
            try {
                path = Loader.load(opencv_java.class);
                new org.opencv.core.Mat().release();
            } catch (UnsatisfiedLinkError e) {
                // Each Robolectric sandbox has its own class loader, and the JVM binds a native
                // library to the first one that loads it: a later sandbox loads its own copy.
                loadCopy(path, e);
            }
            loaded = true;
        }
    }

    private static void loadCopy(String path, UnsatisfiedLinkError cause) {
        try {
            File copy = File.createTempFile("opencv_java", ".so");
            copy.deleteOnExit();
            // The Java_org_opencv_* functions are in opencv_java beside JavaCPP's own JNI library.
            File dir = path != null ? new File(path).getParentFile() : Loader.getCacheDir();
            Files.copy(new File(dir, System.mapLibraryName("opencv_java")).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.load(copy.getAbsolutePath());
        } catch (Exception e) {
            cause.addSuppressed(e);
            throw cause;
        }
    }
}
