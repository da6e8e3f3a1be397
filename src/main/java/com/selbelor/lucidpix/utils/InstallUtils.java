/*
 * Holds install checks: one logs once each whether the Facebook app or Facebook Lite is present,
 * using a stored flag per app, and one tells a fresh install from an update by comparing package
 * timestamps.
 */
package com.selbelor.lucidpix.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.selbelor.util.AppInfo;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;

import timber.log.Timber;

public final class InstallUtils {

  public static void trackFacebookInstalls() {
    // The stored flag is read first, so after one logged event the package lookup is skipped;
    // while the app is absent the flag stays false and each call checks again.
    if (!MmkvStore.getInstance().getDefaultStore().decodeBool("key_fb_installed")
        && AppInfo.isInstalled(LucidPixApplication.getAppContext(), "com.facebook.katana")) {
      AnalyticsHub.logEvent("fb_installed");
      MmkvStore.getInstance().getDefaultStore().putBoolean("key_fb_installed", true);
    }
    if (!MmkvStore.getInstance().getDefaultStore().decodeBool("key_fblite_installed")
        && AppInfo.isInstalled(LucidPixApplication.getAppContext(), "com.facebook.lite")) {
      AnalyticsHub.logEvent("fb_lite_installed");
      MmkvStore.getInstance().getDefaultStore().putBoolean("key_fblite_installed", true);
    }
  }

  public static boolean isFreshInstall(Context context) {
    try {
      long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
      long lastUpdateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
      // Equal timestamps mean the package has not been updated since install, because any update
      // moves lastUpdateTime later.
      return firstInstallTime == lastUpdateTime;
    } catch (PackageManager.NameNotFoundException e) {
      Timber.e(e);
      // If the app's own package cannot be found, it is treated as fresh.
      return true;
    }
  }
}
