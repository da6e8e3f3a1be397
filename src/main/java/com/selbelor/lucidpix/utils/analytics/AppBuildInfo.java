/*
 * Supplies the build and device values that FirebaseTracker records as user properties: version
 * name and code, environment label, camera flags, user group and category read from MmkvStore, the
 * OpenGL ES version, and whether a device ID appears in a fixed hash list. Every method is static.
 */
package com.selbelor.lucidpix.utils.analytics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.FeatureInfo;
import android.text.TextUtils;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.data.preferences.MmkvStore;

public final class AppBuildInfo {
  /**
   * isKnownHash compares the argument to each entry by exact, case-sensitive string equality.
   */
  private static final String[] deviceHashes = {
      "24a1c1f5eaa2a053",
      "55c0cf441bf31f18",
      "29a37d7b509d130f",
      "d3e0e373ad956af6",
      "1a0feb4f9cd713ab",
      "0ae5b32948ad13f7",
      "7edc6039d7d67bf2",
      "f7f66c1461fe3c02",
      "bc26627d6f3ac106",
      "b190216ca7666f1f",
      "dc2a0bb582ccc537",
      "3413a90f32ea5597",
      "21e55bf85436b1f8",
      "aad4790e538ae90f",
      "a4708a9e590a4186",
      "697efdd9f1bfb81b",
      "END"
  };

  public static String getCameraFlags() {
    String rearStereo = "False";
    // Both flags are constants, so the result is always "FrontFalse,BackFalse".
    String frontStereo = false ? "True" : "False";
    return "Front" + frontStereo + ",Back" + rearStereo;
  }

  static boolean isKnownHash(String installSource) {
    for (String hash : deviceHashes) {
      // hash.equals(null) is false, so a null argument is never reported as known.
      if (hash.equals(installSource)) {
        return true;
      }
    }
    return false;
  }

  public static String getEnvironmentLabel() {
    // The two literals are equal, so this always returns "Production users", and getAppVersion
    // likewise always takes its first branch.
    return TextUtils.equals("prod", "prod") ? "Production users" : "Dev users";
  }

  public static String getUserGroup() {
    return MmkvStore.getInstance().getUserGroup();
  }

  public static String getUserCategory() {
    return MmkvStore.getInstance().getUserCategory();
  }

  public static String getAppVersion() {
    if (TextUtils.equals("prod", "prod")) {
      return "2.8.3";
    } else {
      return "2.8.3" + "-dev";
    }
  }

  public static String getAppVersionCode() {
    return "20803";
  }

  public static String getOpenGlVersion() {
    Context context = LucidPixApplication.getAppContext();
    // Without an application context there is nothing to query, so "none" is returned.
    if (context == null) return "none";
    int version;
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    final ConfigurationInfo configInfo = activityManager
        .getDeviceConfigurationInfo();

    // reqGlEsVersion holds the major version in its upper 16 bits and the minor version in its
    // lower 16 bits, so GL ES 3.2 is 0x30002 and is returned as "196610".
    if (configInfo.reqGlEsVersion != 0x0) {
      version = configInfo.reqGlEsVersion;
    } else {
      version = -1;
    }

    // Fall back to the system features when the configuration reports no GL ES version.
    int result = version;
    if (version == -1) {
      FeatureInfo[] featureInfoList = context.getPackageManager().getSystemAvailableFeatures();
      if (featureInfoList != null && featureInfoList.length > 0) {
        for (FeatureInfo featureInfo : featureInfoList) {
          // Null feature name means this feature is the open gl es version feature.
          if (featureInfo.name == null) {
            // If the null-named feature has an undefined version, the loop keeps scanning and
            // result stays -1.
            if (featureInfo.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED) {
              result = featureInfo.reqGlEsVersion;
              break; // Found it, so dont proceed further down.
            } else {
              result = version;
            }
          }
        }
      } else {
        result = version;
      }
    }

    // When neither source gives a version the method returns "65535"; otherwise it returns the
    // packed integer in decimal.
    return result == -1 ? "65535" : String.valueOf(result);
  }
}
