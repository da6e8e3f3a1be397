package com.selbelor.lucidpix.ui.base.imagepicker.extesion.ui.picker;

import androidx.annotation.Nullable;

import com.nguyenhoanglam.imagepicker.model.Image;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.ui.callback.ImagePickerView;

import java.util.List;

/**
 * The embedded picker's host callbacks under their newer names. ImagePickerFragment calls its host
 * through ImagePickerView; an ImageListener answers those calls with these.
 */
public interface ImagePickerContract {

    interface ImageListener extends ImagePickerView {

        void onFetchError(String errorMessage);

        void onFetchStarted();

        void onFetchCompleted();

        void onImagesPicked(@Nullable List<Image> images);

        @Override
        default void showMessage(String message) {
            onFetchError(message);
        }

        @Override
        default void onLoading() {
            onFetchStarted();
        }

        @Override
        default void onEmpty() {
            onFetchCompleted();
        }

        @Override
        default void onImagesLoaded(List<Image> imageList) {
            onImagesPicked(imageList);
        }
    }
}
