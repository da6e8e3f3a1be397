// Stand-in for the image-picker library (com.github.nguyenhoanglam:ImagePicker), which no registry here serves:
// what going back does: return from a folder's pictures to the folders, or leave the picker.
package com.nguyenhoanglam.imagepicker.listener;

public interface OnBackAction {
    void onBackToFolder();

    void onFinishImagePicker();
}
