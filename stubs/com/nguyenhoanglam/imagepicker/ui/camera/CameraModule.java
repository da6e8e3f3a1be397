// Stand-in for the image-picker library (com.github.nguyenhoanglam:ImagePicker), which no registry here serves:
// takes pictures with the device camera for the picker and reports the picture a capture produced.
package com.nguyenhoanglam.imagepicker.ui.camera;

import android.content.Context;
import android.content.Intent;

public interface CameraModule {
    void getImage(Context context, Intent intent, OnImageReadyListener imageReadyListener);
}
