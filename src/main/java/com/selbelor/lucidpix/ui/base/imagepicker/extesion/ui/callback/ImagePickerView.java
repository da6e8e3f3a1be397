/*
 * Callbacks an image picker screen implements for loading, messages, empty results and loaded
 * images; the full variant adds finish and retry, and the basic variant adds nothing.
 */
package com.selbelor.lucidpix.ui.base.imagepicker.extesion.ui.callback;

import com.nguyenhoanglam.imagepicker.model.Image;

import java.util.List;

public interface ImagePickerView {
    void onLoading();

    void showMessage(String message);

    void onEmpty();

    void onImagesLoaded(List<Image> imageList);

    interface ImagePickerFullView extends ImagePickerView {
        void onFinish();

        void onRetry();
    }

    interface ImagePickerBasicView extends ImagePickerView {
    }
}
