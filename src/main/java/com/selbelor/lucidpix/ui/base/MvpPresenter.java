package com.selbelor.lucidpix.ui.base;

/**
 * Presenter side of the MVP pair: a view is attached while it is shown and detached afterwards.
 */
public interface MvpPresenter<V extends BaseView> {

  void attachView(V view);

  void detachView();
}
