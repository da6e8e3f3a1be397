/*
 * Base dialog fragment that forwards BaseView calls to its BaseActivity host and builds its own
 * title-less Dialog with a transparent window. The width is always match-parent, and the height
 * follows isFullScreen. host is set in onAttach for BaseActivity contexts and cleared in onDetach.
 * Forwarding calls do nothing without a host, and isActive also requires that the fragment is not
 * being removed or detached. The source argument is read in onCreate, subclasses set up their view
 * in onViewReady, and onDestroy clears subscriptions and unbinds views.
 */
package com.selbelor.lucidpix.ui.base;

import timber.log.Timber;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.Unbinder;

import io.reactivex.disposables.CompositeDisposable;

public abstract class BaseDialog extends DialogFragment implements BaseView {

  /**
   * Cleared in onDestroy; subclasses add the subscriptions that should end with the dialog.
   */
  protected final CompositeDisposable disposables = new CompositeDisposable();
  protected BaseActivity host;
  protected Unbinder unbinder;
  /**
   * Taken from the "source" argument; it stays 0 without one.
   */
  protected int source = 0;

  protected abstract void onViewReady(View view);

  /**
   * Must be called while attached, because host is dereferenced without a null check.
   */
  public final void dismissWithTag(String tag) {
    Timber.d("[%s].dismissDialog(TAG);", getClass().getSimpleName());
    dismiss();
    host.onFragmentDetached2(tag);
  }

  public final BaseActivity getBaseActivity() {
    return host;
  }

  @Override
  public final void showError(int messageId) {
    // The showError overloads skip the isActive check and need only a non-null host.
    if (host != null) {
      host.showError(messageId);
    }
  }

  @Override
  public final void showError(String message) {
    if (host != null) {
      host.showError(message);
    }
  }

  @Override
  public final void showToast(int messageId) {
    if (!isActive()) {
      return;
    }
    if (host != null) {
      host.showToast(messageId);
    }
  }

  @Override
  public final void showToast(String message) {
    if (!isActive()) {
      return;
    }

    if (host == null) {
      return;
    }

    host.showToast(message);
  }

  /**
   * Subclasses return true to make both the root view and the window match the parent height.
   */
  protected boolean isFullScreen() {
    return false;
  }

  @Override
  public void showProgress() {
    if (!isActive()) {
      return;
    }
    if (host != null) {
      host.showProgress();
    }
  }

  @Override
  public void hideProgress() {
    if (!isActive()) {
      return;
    }
    if (host != null) {
      host.hideProgress();
    }
  }

  @Override
  public final boolean isActive() {
    return host != null && host.isActive() && !isRemoving() && !isDetached();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof BaseActivity) {
      host = (BaseActivity) context;
      host.onFragmentAttached2(getClass().getSimpleName());
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      this.source = getArguments().getInt("source", 0);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // A placeholder root is sized like the window: full width, with a height that depends on
    // isFullScreen.
    RelativeLayout root = new RelativeLayout(getActivity());
    ViewGroup.LayoutParams layoutParams =
        new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            isFullScreen()
                ? ViewGroup.LayoutParams.MATCH_PARENT
                : ViewGroup.LayoutParams.WRAP_CONTENT);
    root.setLayoutParams(layoutParams);

    Dialog dialog = new Dialog(getContext());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(root);

    if (dialog.getWindow() != null) {
      // The transparent background leaves only the content visible, and the window size is set
      // after setContentView to match the root.
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      dialog
          .getWindow()
          .setLayout(
              ViewGroup.LayoutParams.MATCH_PARENT,
              isFullScreen()
                  ? ViewGroup.LayoutParams.MATCH_PARENT
                  : ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    // Outside touches do not close the dialog; back presses still cancel it because setCancelable
    // is left at its default.
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  @Override
  public void onDestroy() {
    disposables.clear();
    if (unbinder != null) {
      unbinder.unbind();
    }
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    host = null;
    super.onDetach();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    onViewReady(view);
  }

  @Override
  public void show(FragmentManager manager, String tag) {
    // The previous dialog with this tag is removed in its own committed transaction, and the new
    // dialog is then shown in a second transaction added to the back stack.
    Fragment prevFragment = manager.findFragmentByTag(tag);
    if (prevFragment != null) {
      manager.beginTransaction().remove(prevFragment).commit();
    }
    FragmentTransaction transaction = manager.beginTransaction();
    transaction.addToBackStack(null);
    show(transaction, tag);
  }
}
