/*
 * Receives the pictures a camera module delivers and forwards them to the presenter's view. It
 * chooses the view method by the multiple-mode flag of the config handed over at construction, and
 * looks up the view only when the pictures arrive.
 */
package com.selbelor.lucidpix.ui.base.imagepicker.extesion.ui;

import com.nguyenhoanglam.imagepicker.model.Config;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.ui.camera.OnImageReadyListener;

import java.util.List;

final class PresenterImageCallback implements OnImageReadyListener {
    final ImagePickerExPresenter presenter;
    final Config config;

    PresenterImageCallback(ImagePickerExPresenter presenter, Config config) {
        this.presenter = presenter;
        this.config = config;
    }

    @Override
    public final void onImageReady(List<Image> imageList) {
        if (!this.config.isMultipleMode()) {
            this.presenter.getView().finishPickImages(imageList);
        } else {
            this.presenter.getView().showCapturedImage(imageList);
        }

    }
}
