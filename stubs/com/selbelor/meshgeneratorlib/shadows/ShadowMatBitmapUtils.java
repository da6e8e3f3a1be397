// Robolectric stand-in for System.loadLibrary("opencv_java4") in the static initializer of
// com.selbelor.meshgeneratorlib.bitmap.MatBitmapUtils: loads OpenCV's Java natives from org.bytedeco.
package com.selbelor.meshgeneratorlib.shadows;

import com.selbelor.meshgeneratorlib.bitmap.MatBitmapUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MatBitmapUtils.class)
public class ShadowMatBitmapUtils {

    @Implementation
    protected static void __staticInitializer__() {
        OpenCvNatives.load();
    }
}
