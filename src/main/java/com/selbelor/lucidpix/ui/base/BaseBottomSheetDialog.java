/*
 * Bottom-sheet base fragment that forwards BaseView calls to the BaseActivity it is attached to,
 * reads an analytics source code from its arguments, and releases subscriptions and view bindings
 * in onDestroy. host is set in onAttach only when the context is a BaseActivity and is cleared in
 * onDetach, so each forwarding method does nothing outside that window. Subclasses implement
 * onViewReady, which runs right after the view is created.
 */
package com.selbelor.lucidpix.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.Unbinder;

import io.reactivex.disposables.CompositeDisposable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import com.selbelor.lucidpix.utils.analytics.AnalyticsLabels;

public abstract class BaseBottomSheetDialog extends BottomSheetDialogFragment implements BaseView {

  public final CompositeDisposable disposables = new CompositeDisposable();
  public BaseActivity host;
  protected Unbinder unbinder;
  /**
   * Read from the "source" argument in onCreate; it stays 0 when there are no arguments or no such
   * key.
   */
  protected int source = 0;

  /**
   * Builds the Bundle that onCreate reads. Example: createArguments(3) leads to source 3. A null
   * source throws when it is unboxed.
   */
  public static Bundle createArguments(Integer source) {
    Bundle arguments = new Bundle();
    arguments.putInt("source", source);
    return arguments;
  }

  /**
   * Returns an empty string while inactive; otherwise returns the AnalyticsLabels name for source.
   */
  public final String getSourceName() {
    if (!isActive()) {
      return "";
    }
    return AnalyticsLabels.getSourceName(source);
  }

  protected abstract void onViewReady();

  /**
   * Both showError overloads check only that host is non-null, not isActive, so they still forward
   * while the sheet is being removed.
   */
  @Override
  public final void showError(int messageId) {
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

  @Override
  public final void showProgress() {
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
    // Active only while attached to an active BaseActivity and neither being removed nor detached.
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
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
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
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    final Window window = dialog.getWindow();
    if (window != null) {
      // The fullscreen flag hides the status bar while the sheet's window is showing.
      window.setFlags(
          WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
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
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    onViewReady();
  }

  @Override
  public void show(FragmentManager manager, String tag) {
    // Removing the fragment that holds the same tag in the same transaction leaves at most one
    // such sheet. Adding the transaction to the back stack lets a back press pop the sheet.
    FragmentTransaction transaction = manager.beginTransaction();
    Fragment prevFragment = manager.findFragmentByTag(tag);
    if (prevFragment != null) {
      transaction.remove(prevFragment);
    }
    transaction.addToBackStack(null);
    show(transaction, tag);
  }
}
