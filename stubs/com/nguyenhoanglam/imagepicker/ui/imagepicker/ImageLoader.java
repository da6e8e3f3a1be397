// Stand-in for the image-picker library (com.github.nguyenhoanglam:ImagePicker), which no registry here serves:
// loads a picture file into a thumbnail view (with Glide).
package com.nguyenhoanglam.imagepicker.ui.imagepicker;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageLoader {
    public void loadImage(String path, ImageView imageView) {
        Glide.with(imageView.getContext()).load(path).centerCrop().into(imageView);
    }
}
