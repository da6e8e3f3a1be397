// Stand-in for the image-picker library (com.github.nguyenhoanglam:ImagePicker), which no registry here serves:
// a presenter holding its view while attached.
package com.nguyenhoanglam.imagepicker.ui.common;

public class BasePresenter<T extends MvpView> {
    private T view;

    public void attachView(T view) {
        this.view = view;
    }

    public T getView() {
        return view;
    }

    public void detachView() {
        view = null;
    }

    protected boolean isViewAttached() {
        return view != null;
    }
}
