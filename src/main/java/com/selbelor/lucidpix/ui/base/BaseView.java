package com.selbelor.lucidpix.ui.base;

import android.content.Context;

/**
 * Shared UI contract. isActive reports whether UI calls can still take effect.
 */
public interface BaseView {

  void showError(int msgId);

  void showError(String message);

  void showToast(int msgId);

  void showToast(String message);

  void showProgress();

  void hideProgress();

  Context getContext();

  boolean isActive();
}
