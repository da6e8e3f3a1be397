// Stand-in for the image-picker library (com.github.nguyenhoanglam:ImagePicker), which no registry here serves:
// hears the pictures selected so far.
package com.nguyenhoanglam.imagepicker.listener;

import com.nguyenhoanglam.imagepicker.model.Image;

import java.util.List;

public interface OnImageSelectionListener {
    void onSelectionUpdate(List<Image> images);
}
