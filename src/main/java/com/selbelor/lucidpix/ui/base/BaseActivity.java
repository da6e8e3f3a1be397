/*
 * Base activity that its subclasses extend to share toast and error messages, a progress dialog,
 * runtime permission handling through EasyPermissions, back-press routing and lifecycle cleanup.
 * Permission requests go out under codes 102 or 103. The platform result is forwarded in
 * onRequestPermissionsResult to EasyPermissions, which calls back onPermissionsGranted or
 * onPermissionsDenied. A complete grant then reaches onAllPermissionsGranted. Back presses are
 * offered to attached BaseFragments before the activity handles them. Subscriptions in
 * compositeDisposable, the ButterKnife unbinder and a showing progress dialog are released in
 * onDestroy, and isActive stops UI work once the activity is finishing or destroyed.
 */
package com.selbelor.lucidpix.ui.base;

import timber.log.Timber;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.Unbinder;

import io.reactivex.disposables.CompositeDisposable;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.selbelor.util.ToastUtils;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.community.CommunityActivity;
import com.selbelor.lucidpix.ui.dialog.CustomProgressDialog;
import com.selbelor.lucidpix.ui.main.MainActivity;
import com.selbelor.lucidpix.utils.ActivityLauncher;
import com.selbelor.lucidpix.utils.MediaMonitorUtils;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;
import pub.devrel.easypermissions.helper.PermissionHelper;

public abstract class BaseActivity extends AppCompatActivity
        implements BaseView, EasyPermissions.PermissionCallbacks {

  /**
   * Only its length is read: a code-101 grant counts as complete when exactly one permission comes
   * back granted.
   */
  private static final String[] cameraPermissions =
          new String[]{Manifest.permission.CAMERA};

  /**
   * Requested under code 102; a grant is complete only when both entries come back.
   */
  protected static final String[] storagePermissions =
          new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission
                  .WRITE_EXTERNAL_STORAGE};

  /**
   * Requested under code 103; a grant is complete only when all three entries come back.
   */
  protected static final String[] allPermissions =
          new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE};

  /**
   * Holds subscriptions tied to this activity; it is cleared in onDestroy, and it is public so
   * collaborators can add to it.
   */
  public final CompositeDisposable compositeDisposable = new CompositeDisposable();
  /**
   * True from onPostResume until the next onPause.
   */
  public boolean isResumed;
  /**
   * Set by subclasses after binding views; onDestroy unbinds it when non-null.
   */
  protected Unbinder unbinder;
  /**
   * Only one dialog is tracked; showProgress and showProgressDialog hide the previous one before
   * replacing it.
   */
  protected ProgressDialog progressDialog;
  /**
   * Set to true in shouldShowRequestPermissionRationale when the platform would show a rationale;
   * onPermissionsDenied resets it to false before its settings-dialog check.
   */
  private boolean permissionDenied;

  /**
   * Compares the number of granted permissions with the size of the array requested under that
   * code. Example: code 103 with 3 granted returns true, with 2 granted returns false; any code
   * other than 101, 102 or 103 returns false.
   */
  private static boolean isAllowedPermission(int requestCode, int grantResultCount) {

    switch (requestCode) {
      // Request for camera permission
      case 101:
        return grantResultCount == cameraPermissions.length;
      // Request for read and write permission
      case 102:
        return grantResultCount == storagePermissions.length;
      // Request for all permissions
      case 103:
        return grantResultCount == allPermissions.length;
      default:
        return false;
    }
  }

  /**
   * Replaces any showing dialog with a non-cancelable, indeterminate CustomProgressDialog on the
   * preview background colour. An empty message leaves the message unset. message must be non-null
   * because toString is called on it. Nothing happens once the activity is finishing or destroyed.
   */
  public final void showProgressDialog(CharSequence message) {
    if (!isActive()) {
      return;
    }
    String customMessage = message.toString();
    if (isActive()) {
      hideProgress();

      // Set a semi transparent background
      CustomProgressDialog dialog = new CustomProgressDialog(this);
      // The dialog is shown first so that its own content is built, and the setContentView below
      // then replaces that content with progress_dialog.
      dialog.show();
      if (dialog.getWindow() != null) {
        dialog.getWindow()
                .setBackgroundDrawable(
                        new ColorDrawable(
                                ResourcesCompat.getColor(
                                        getResources(),
                                        R.color.preview_save_video_bg_Color,
                                        null)));
      }
      dialog.setContentView(R.layout.progress_dialog);
      if (!TextUtils.isEmpty(customMessage)) {
        dialog.setMessage(customMessage);
      }

      // The root view may be missing from the layout; when present it gets the same colour as the
      // window so the two match.
      View dialogContainer = dialog.findViewById(R.id.dialog_root);
      if (dialogContainer != null) {
        dialogContainer.setBackgroundColor(
                ResourcesCompat.getColor(
                        dialog.getContext().getResources(),
                        R.color.preview_save_video_bg_Color,
                        null));
      }

      dialog.setIndeterminate(true);
      // Neither back nor an outside touch closes it; it closes only through hideProgress or
      // onDestroy.
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);

      // Kept so that hideProgress, isProgressShowing and onDestroy can reach it.
      progressDialog = dialog;
    }
  }

  @Override
  public final void showError(int messageId) {
    ToastUtils.showToastText(this, getString(messageId));
  }

  @Override
  public final void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    Logger(requestCode, perms);
    // all request permissions granted
    boolean isAllGranted = isAllowedPermission(requestCode, perms.size());
    if (isAllGranted) {
      onAllPermissionsGranted();
    }
  }

  private static void Logger(int requestCode, List<String> perms) {
    Timber.d("onPermissionsGranted:" + requestCode + ":" + perms.size(), new Object[0]);
  }

  @Override
  public final void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
    Timber.d("onPermissionsDenied:" + requestCode + ":" + perms.size(), new Object[0]);
    permissionDenied = false;
    // Both permissions log the same event name, with perm_type 2 for camera and 3 for write
    // storage; a denial of read storage alone logs nothing.
    for (String permissionName : perms) {
      if (permissionName.equals(Manifest.permission.CAMERA)) {
        AnalyticsHub.logEventWithIntParam(
                "camera_perm_not_granted", "perm_type", 2);
      }
      if (permissionName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        AnalyticsHub.logEventWithIntParam(
                "camera_perm_not_granted", "perm_type", 3);
      }
    }
    // If EasyPermissions reports a permission that was permanently denied and the flag is false,
    // the user is sent to the app settings dialog; otherwise the overridable rationale toast is
    // shown.
    if (PermissionHelper.newInstance(this).somePermissionPermanentlyDenied(perms) && !permissionDenied) {
      // open setting when permission has denied
      AppSettingsDialog.Builder builder = new AppSettingsDialog.Builder(this);
      builder.setTitle(getString(R.string.permission_title_app_setting));
      builder.setRationale(getString(R.string.permission_rationale_app_setting));
      builder.build().show();
    } else {
      // show a tooltip to ask for user
      showPermissionRationale();
    }
  }

  @Override
  public final void showError(String message) {
    // A null message falls back to the generic some_error text.
    if (message != null) {
      ToastUtils.showToastText(this, message);
    } else {
      ToastUtils.showToastText(this, getString(R.string.some_error));
    }
  }

  @Override
  public final void showToast(int messageId) {
    ToastUtils.showToastText(this, getString(messageId));
  }

  @Override
  public final void showToast(String message) {
    // Uses the same null fallback as showError(String).
    if (message != null) {
      ToastUtils.showToastText(this, message);
    } else {
      ToastUtils.showToastText(this, getString(R.string.some_error));
    }
  }

  @Override
  public void showProgress() {
    if (!isActive()) {
      return;
    }
    // Uses the ActivityLauncher dialog rather than the custom one, and hides the old dialog first
    // so that only one is tracked.
    hideProgress();

    progressDialog = ActivityLauncher.showProgressDialog(this);
  }

  /**
   * Called from the onAttach of the base fragments and dialogs; it only logs.
   */
  public void onFragmentAttached2(String fragmentName) {
    Timber.d("[%s].onFragmentAttached([%s])", getClass().getSimpleName(), fragmentName);
  }

  @Override
  public void hideProgress() {
    if (!isActive()) {
      return;
    }
    // cancel leaves the field set, so isProgressShowing turns false only through isShowing. While
    // the activity is inactive this returns early, and onDestroy dismisses the dialog instead.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.cancel();
    }
  }

  /**
   * Called from BaseDialog.dismissWithTag and BaseFragment.onDetach; it only logs.
   */
  public void onFragmentDetached2(String fragmentName) {
    Timber.d(
            "[%s].onFragmentDetached([%s])", getClass().getSimpleName(), fragmentName);
  }

  /**
   * Request for read and write external storage permissions {@link Manifest.permission#READ_EXTERNAL_STORAGE},
   * {@link Manifest.permission#WRITE_EXTERNAL_STORAGE}
   */
  protected final void requestCameraAndStoragePermissions() {
    // Asks for the two storage permissions under code 102, and the rationale dialog uses the
    // Material alert theme.
    PermissionRequest.Builder builder =
            new PermissionRequest.Builder(this, 102, storagePermissions);
    builder.setTheme(R.style.Theme_MaterialComponents_Light_Dialog_Alert);
    EasyPermissions.requestPermissions(builder.build());
  }

  @Override
  public Context getContext() {
    return this;
  }

  /**
   * Hook for subclasses. The default starts MediaMonitorUtils with the application context, so
   * overrides that still need the monitor must call super.
   */
  public void onAllPermissionsGranted() {
    MediaMonitorUtils.start(getApplicationContext());
  }

  /**
   * Overridable; the default is a rationale toast.
   */
  public void showPermissionRationale() {
    ToastUtils.showToastText(this, getString(R.string.rationale_ask));
  }

  public boolean isProgressShowing() {
    return progressDialog != null && progressDialog.isShowing();
  }

  @Override
  public final boolean isActive() {
    // Fragments and dialogs chain their own isActive to this.
    return !isDestroyed() && !isFinishing();
  }

  /**
   * Request for camera {@link Manifest.permission#CAMERA}, read and write external storage permissions {@link
   * Manifest.permission#READ_EXTERNAL_STORAGE}, {@link Manifest.permission#WRITE_EXTERNAL_STORAGE}
   */
  protected final void requestAllPermissions() {
    // Asks for all three permissions under code 103; a grant is complete only when all three are
    // granted.
    PermissionRequest.Builder builder =
            new PermissionRequest.Builder(this, 103, allPermissions);
    builder.setTheme(R.style.Theme_MaterialComponents_Light_Dialog_Alert);
    EasyPermissions.requestPermissions(builder.build());
  }

  @Override
  public void onBackPressed() {
    // While finishing or destroyed, the close event is logged and no navigation is attempted.
    if (isFinishing() || isDestroyed()) {
      AnalyticsHub.logEvent("close");
      return;
    }

    FragmentManager fragmentManager = getSupportFragmentManager();
    List<Fragment> fragmentList = fragmentManager.getFragments();
    if (fragmentList.isEmpty()) {
      super.onBackPressed();
      AnalyticsHub.logEvent("close");
    } else {
      boolean isIntercept = false;
      // Non-base fragments are skipped. The first BaseFragment that returns true consumes the
      // press, so no default back action runs and no close event is logged.
      for (Fragment fragment : fragmentList) {
        if (!(fragment instanceof BaseFragment)) {
          continue;
        }
        isIntercept = ((BaseFragment) fragment).interceptBackPress();
        if (isIntercept) {
          break;
        }
      }
      if (!isIntercept) {
        super.onBackPressed();
        AnalyticsHub.logEvent("close");
      }
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // From API 23 on, the light status bar flag gives dark icons on the primaryColor bar. API
    // 21–22 uses the getColor overload without a theme, and older versions leave the status bar
    // alone because setStatusBarColor is not available there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      View decor = getWindow().getDecorView();
      decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      getWindow().setStatusBarColor(getResources().getColor(R.color.primaryColor, getTheme()));
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setStatusBarColor(getResources().getColor(R.color.primaryColor));
    }
  }

  @Override
  public void onDestroy() {
    // clear disposes the held subscriptions and leaves the container usable, unlike dispose.
    compositeDisposable.clear();
    if (unbinder != null) {
      unbinder.unbind();
    }
    // A showing dialog is dismissed so that its window does not stay attached to a destroyed
    // activity.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    // Passes system memory pressure on to Glide's caches; onTrimMemory does the same with the
    // level.
    Glide.get(this).onLowMemory();
  }

  @Override
  public void onPause() {
    super.onPause();
    isResumed = false;
  }

  @Override
  public void onPostResume() {
    super.onPostResume();
    this.isResumed = true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // EasyPermissions matches the result and calls back onPermissionsGranted or
    // onPermissionsDenied on this activity.
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // MainActivity and CommunityActivity need a signed-in user, so close them otherwise
    if ((this instanceof MainActivity || this instanceof CommunityActivity)
            && FirebaseAuth.getInstance().getCurrentUser() == null) {
      // This check runs on every resume, so a sign-out elsewhere closes these screens when the
      // user returns to them.
      finish();
    }
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    Glide.get(this).trimMemory(level);
  }

  @Override
  public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
    // Records the platform's answer in permissionDenied, yet always reports false to callers.
    if (super.shouldShowRequestPermissionRationale(permission)) {
      permissionDenied = true;
    }
    return false;
  }
}
