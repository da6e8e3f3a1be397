// Stand-in for the image-picker library (com.github.nguyenhoanglam:ImagePicker), which no registry here serves:
// asked when a picture is tapped; answers whether it may be selected.
package com.nguyenhoanglam.imagepicker.listener;

import android.view.View;

public interface OnImageClickListener {
    boolean onImageClick(View view, int position, boolean isSelected);
}
