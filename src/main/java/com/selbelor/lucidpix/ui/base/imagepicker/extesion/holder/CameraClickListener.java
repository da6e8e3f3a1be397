/*
 * Callback that CameraImageAdapter calls when its camera tile is tapped.
 */
package com.selbelor.lucidpix.ui.base.imagepicker.extesion.holder;

public interface CameraClickListener {
    void onCameraClick();
}
