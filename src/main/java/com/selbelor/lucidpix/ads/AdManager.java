/*
 * Decides whether ads may be shown and starts the MoPub and AdMob SDKs. getAdStatus checks the
 * remote config flag, then, for a first install, compares the time since the first recorded launch
 * with a remote-configured day count. isAdEnabled reduces that status code to a boolean. The
 * first-launch timestamp is written to the default MMKV store on the first check, and later checks
 * measure from it.
 */
package com.selbelor.lucidpix.ads;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.selbelor.util.AppInfo;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.data.config.RemoteConfigManager;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;

import logging.core.Logger;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class AdManager {

  /**
   * Returns 1 when remote config turns ads off, 2 when new-user protection still applies, and 0
   * otherwise. The cloud check wins, so protection is only evaluated when ads are enabled
   * remotely.
   */
  public static int getAdStatus() {
    // 0-Allowed 1-CloudConfig 2-NewUserProtect
    int adStatus = 0;

    boolean isAdEnabledByCloudConfig = RemoteConfigManager.getInstance().remoteConfig.getBoolean("ad_enabled");
    if (!isAdEnabledByCloudConfig) {
      // Turn off ads by Cloud Config.
      Logger.log("No AD, since cloud config disabled");
      adStatus = 1;
    } else {
      // If isAdEnabled by CloudConfig..

      // New user protection is only checked when isFirstInstall is true.
      boolean isNewUserProtectionEnable = AppInfo.isFirstInstall(LucidPixApplication.getAppContext());
      if (isNewUserProtectionEnable) {
        long currentDate = System.currentTimeMillis();
        MmkvStore.ensureInitialized();
        // A stored 0 is taken to mean no first-launch time yet, so the current time is recorded
        // once and reused by every later call.
        if (0 == MmkvStore.getDefaultStore().decodeLong("key_user_first_timestamp")) {
          // Set user first launch time at the first time.
          long timestamp = System.currentTimeMillis();
          MmkvStore.getDefaultStore().putLong("key_user_first_timestamp", timestamp);
        }
        // Math.abs keeps the gap positive if the device clock was set back before the stored time.
        long diff = Math.abs(currentDate - MmkvStore.getDefaultStore().decodeLong("key_user_first_timestamp"));

        long day = RemoteConfigManager.getInstance().remoteConfig.getLong("ad_newuser_protect_day");
        Logger.log("Ad new user protection day:" + day);
        // Example: with 3 protection days and a first launch 2 days ago, 2 is below 3, so
        // protection stays on and the status is 2; at 3 days or more it ends.
        if (diff >= TimeUnit.DAYS.toMillis(day)) {
          isNewUserProtectionEnable = false;
        }
      }

      if (isNewUserProtectionEnable) {
        // Turn off ads by new user protection.
        Logger.log("No AD, since new user protection");
        adStatus = 2;
      }

    }

    return adStatus;
  }

  /**
   * <p>Returns whether ads are allowed, that is whether the ad status is 0.
   */
  public static boolean isAdEnabled() {
    boolean isEnabled = getAdStatus() == 0;
    return isEnabled;
  }

  public static void initMoPub(Context context, String moPubAdUnitId, SdkInitializationListener initializationListener) {
    // MoPub initialization
    SdkConfiguration.Builder configBuilder = new SdkConfiguration.Builder(moPubAdUnitId);
    if (TextUtils.equals("prod", "dev")) {
      configBuilder.withLogLevel(MoPubLog.LogLevel.DEBUG);
    } else {
      configBuilder.withLogLevel(MoPubLog.LogLevel.NONE);
    }
    configBuilder.withLegitimateInterestAllowed(false);
    // A caller may pass null, in which case a listener that only logs completion is used.
    if (null == initializationListener) {
      initializationListener = new SdkInitializationListener() {
        @Override public void onInitializationFinished() {
          Logger.log("Mopub initialized finished.");
        }
      };
    }

    MoPub.initializeSdk(context, configBuilder.build(), initializationListener);
  }

  public static void initAdMob() {
    // Initialization completes asynchronously and hands the adapter states to logAdMobStatus,
    // which only logs them.
    MobileAds.initialize(LucidPixApplication.getAppContext(), AdManager::logAdMobStatus);
  }

  private static void logAdMobStatus(InitializationStatus initializationStatus) {
    String statusDesc = "AdMob init, status:";
    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
    statusDesc += statusMap;
    Logger.log(statusDesc);
  }
}
