// Stand-in for the image-picker library (com.github.nguyenhoanglam:ImagePicker), which no registry here serves:
// the picker's default camera module. A capture result names the picture in the result Intent's data Uri (a file
// Uri); the module reports that picture when its file exists, and no picture otherwise.
package com.nguyenhoanglam.imagepicker.ui.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.nguyenhoanglam.imagepicker.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DefaultCameraModule implements CameraModule {

    @Override
    public void getImage(Context context, Intent intent, OnImageReadyListener imageReadyListener) {
        if (imageReadyListener == null) {
            throw new IllegalStateException("OnImageReadyListener must not be null");
        }
        List<Image> images = new ArrayList<>();
        Uri uri = intent != null ? intent.getData() : null;
        if (uri != null && uri.getPath() != null) {
            File file = new File(uri.getPath());
            if (file.exists()) {
                images.add(new Image(file.lastModified(), file.getName(), file.getAbsolutePath()));
            }
        }
        imageReadyListener.onImageReady(images);
    }
}
