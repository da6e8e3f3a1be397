package com.selbelor.lucidpix.ui.base;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: a BaseView that ignores errors, toasts and progress, answers with the test's
 * application as its context and is always active. A test's view extends it and overrides only
 * what it records.
 */
public abstract class NoOpBaseView implements BaseView {

    @Override public void showError(int msgId) { }
    @Override public void showError(String message) { }
    @Override public void showToast(int msgId) { }
    @Override public void showToast(String message) { }
    @Override public void showProgress() { }
    @Override public void hideProgress() { }
    @Override public Context getContext() { return RuntimeEnvironment.getApplication(); }
    @Override public boolean isActive() { return true; }
}
