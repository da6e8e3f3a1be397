/*
 * Base fragment that forwards errors and toasts to its BaseActivity host and keeps its own
 * progress dialog. It turns setUserVisibleHint and start/stop into onVisible and onInvisible
 * callbacks. BaseActivity.onBackPressed asks it through interceptBackPress whether to consume back
 * presses. host is set in onAttach for a BaseActivity context, and getContext returns it. The host
 * is told about detach unless it is finishing. onDestroy cancels the dialog, unbinds views and
 * clears subscriptions.
 */
package com.selbelor.lucidpix.ui.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import butterknife.Unbinder;

import io.reactivex.disposables.CompositeDisposable;

import com.selbelor.lucidpix.utils.ActivityLauncher;

public abstract class BaseFragment extends Fragment implements BaseView {

  public final CompositeDisposable disposables = new CompositeDisposable();
  protected Unbinder unbinder;
  /**
   * Also returned by getContext, so that returns null before attach and after detach.
   */
  private BaseActivity host;
  private ProgressDialog progressDialog;
  /**
   * Defaults to false, so onStart and onStop fire no visibility callback until
   * setUserVisibleHint(true) has been called.
   */
  private boolean userVisible;

  /**
   * Called when fragment user visible
   */
  protected void onVisible() {
  }

  /**
   * Override this method to execute your logic after view created
   *
   * @param view is actually current view
   */
  protected abstract void onViewReady(View view);

  @Override
  public final void showError(int messageId) {
    if (host != null) {
      host.showError(messageId);
    }
  }

  @Override
  public final void showError(String message) {
    // This checks the host's finishing and destroyed state directly rather than isActive, so it
    // still forwards while the fragment is being removed.
    if (host != null && !host.isFinishing() && !host.isDestroyed()) {
      host.showError(message);
    }
  }

  /**
   * Whether this fragment consumes the back key press.
   *
   * @return true to consume the back press; false (default) lets the activity handle it.
   */
  public boolean interceptBackPress() {
    // Returning true stops BaseActivity.onBackPressed from trying later fragments and from running
    // the default back action.
    return false;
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
  public void showProgress() {
    if (!isActive()) {
      return;
    }
    hideProgress();

    // This dialog belongs to the fragment, not to the activity's tracked one. Its context is host
    // through the overridden getContext.
    progressDialog = ActivityLauncher.showProgressDialog(getContext());
  }

  @Override
  public void hideProgress() {
    if (!isActive()) {
      return;
    }
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.cancel();
    }
  }

  @Override
  public Context getContext() {
    return host;
  }

  @Override
  public boolean isActive() {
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
  public void onDestroy() {
    // The dialog is cancelled before the view bindings and subscriptions are released.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.cancel();
    }
    if (unbinder != null) {
      unbinder.unbind();
    }
    disposables.clear();
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    // The host is notified only while it is not finishing.
    if (host != null && !host.isFinishing()) {
      host.onFragmentDetached2(getClass().getSimpleName());
    }
    host = null;
    super.onDetach();
  }

  @Override
  public void onStart() {
    super.onStart();
    if (userVisible) {
      onVisible();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (userVisible) {
      onInvisible();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    onViewReady(view);
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    this.userVisible = isVisibleToUser;

    // When the fragment is not resumed the callback is deferred. Example: a hint of true given
    // before resume leads to onVisible in onStart.
    if (isResumed()) {
      if (userVisible) {
        onVisible();
      } else {
        onInvisible();
      }
    }
  }

  /**
   * Called when fragment user invisible
   */
  protected void onInvisible() {
  }

  public boolean isProgressShowing() {
    return progressDialog != null && progressDialog.isShowing();
  }

  public BaseActivity getBaseActivity() {
    return host;
  }
}
