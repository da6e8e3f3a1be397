package com.selbelor.lucidpix.ui.base;

import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import io.reactivex.disposables.CompositeDisposable;

/**
 * view is set only between attachView and detachView. Check isViewAttached2 before using it.
 */
public abstract class BasePresenter<V extends BaseView>
    implements MvpPresenter<V> {

  public final CompositeDisposable disposables;
  public final SchedulerProvider helper;
  public V view;

  public BasePresenter(CompositeDisposable disposables,
      SchedulerProvider helper) {
    this.disposables = disposables;
    this.helper = helper;
  }

  @Override
  public void attachView(V view) {
    this.view = view;
  }

  @Override
  public void detachView() {
    // The constructor accepts null disposables, hence this check.
    if (disposables != null) {
      disposables.clear();
    }
    view = null;
  }

  public final boolean isViewAttached2() {
    return view != null;
  }
}
