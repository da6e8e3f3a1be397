// Stand-in for the image-picker library (com.github.nguyenhoanglam:ImagePicker), which no registry here serves:
// the picker's default camera module (see CameraModule).
package com.nguyenhoanglam.imagepicker.ui.camera;

public class DefaultCameraModule implements CameraModule {
}
