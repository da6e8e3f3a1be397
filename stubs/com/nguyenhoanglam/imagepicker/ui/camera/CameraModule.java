// Stand-in for the image-picker library (com.github.nguyenhoanglam:ImagePicker), which no registry here serves:
// takes pictures with the device camera for the picker. The app only creates one (it never captures through it).
package com.nguyenhoanglam.imagepicker.ui.camera;

public interface CameraModule {
}
