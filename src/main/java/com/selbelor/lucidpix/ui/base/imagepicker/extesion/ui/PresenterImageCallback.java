package com.selbelor.lucidpix.ui.base.imagepicker.extesion.ui;

import com.nguyenhoanglam.imagepicker.model.Config;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.ui.camera.e;

import java.util.List;

final class PresenterImageCallback implements e {
    final ImagePickerExPresenter presenter;
    final Config config;

    PresenterImageCallback(ImagePickerExPresenter presenter, Config config) {
        this.presenter = presenter;
        this.config = config;
    }

    @Override
    public final void a(List<Image> imageList) {
        // config.k chooses which view call receives the list. The list itself is passed on
        // unchanged either way.
        if (!this.config.k) {
            this.presenter.d.b(imageList);
        } else {
            this.presenter.d.a(imageList);
        }

    }
}
