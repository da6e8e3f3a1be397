/*
 * Maps the app's integer flags to the string labels sent with analytics events: screen names,
 * source names and feature names, each with a fallback for unmapped values. trackScreen pairs a
 * screen name with a source label from getSourceName and logs both through AnalyticsHub as an
 * act_display event.
 */
package com.selbelor.lucidpix.utils.analytics;

import android.os.Bundle;

public final class AnalyticsLabels {

  /**
   * Flags 1, 6, 9–14, 17 and 18 are listed but all map to "NotDefine", while values outside 1–18
   * map to "default"; for example 7 gives "3d_photo_picker" and 20 gives "default".
   */
  public static String getScreenName(int screenFlag) {
    String screenName;
    switch (screenFlag) {
      case 2:
        screenName = "3d_frame_capture";
        break;
      case 3:
        screenName = "3d_frame_picker";
        break;
      case 4:
        screenName = "album";
        break;
      case 5:
        screenName = "3d_photo_capture";
        break;
      case 7:
        screenName = "3d_photo_picker";
        break;
      case 8:
        screenName = "profile";
        break;
      case 15:
        screenName = "3d_face_capture";
        break;
      case 16:
        screenName = "3d_face_picker";
        break;
      case 1:
      case 6:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 17:
      case 18:
        screenName = "NotDefine";
        break;
      default:
        screenName = "default";
    }
    return screenName;
  }

  @Deprecated
  public static void trackScreen(String screenName, int screenFlag) {
    Bundle eventInfo = new Bundle();
    eventInfo.putString("screen_name", screenName);
    // A flag of -1 leaves the source out; any other value is read as a source flag, so
    // trackScreen("home", 9) logs act_display with screen_name "home" and source "gallery".
    if (-1 != screenFlag) {
      eventInfo.putString("source", AnalyticsLabels.getSourceName(screenFlag));
    }
    AnalyticsHub.logEventWithParams("act_display", eventInfo);
  }

  /**
   * Uses the same 1–18 numbers as getScreenName but with different labels, e.g. 5 is "3d_capture"
   * here and "3d_photo_capture" there; unmapped values give "default".
   */
  public static String getSourceName(int sourceFlag) {
    String sourceName;
    switch (sourceFlag) {
      case 1:
        sourceName = "pre_experience";
        break;
      case 2:
        sourceName = "capture";
        break;
      case 3:
        sourceName = "picker";
        break;
      case 4:
        sourceName = "album";
        break;
      case 5:
        sourceName = "3d_capture";
        break;
      case 6:
        sourceName = "diwali_daily_noti";
        break;
      case 7:
        sourceName = "3d_conversion";
        break;
      case 8:
        sourceName = "profile";
        break;
      case 9:
        sourceName = "gallery";
        break;
      case 10:
        sourceName = "webview_fb";
        break;
      case 11:
        sourceName = "noti_regular_check_album";
        break;
      case 12:
        sourceName = "noti_feature_promo";
        break;
      case 13:
        sourceName = "gallery_detail";
        break;
      case 14:
        sourceName = "viewer";
        break;
      case 15:
        sourceName = "3d_face";
        break;
      case 16:
        sourceName = "3d_face_picker";
        break;
      case 17:
        sourceName = "depth_recovery";
        break;
      case 18:
        sourceName = "challenge";
        break;
      default:
        sourceName = "default";
        break;
    }
    return sourceName;
  }

  /**
   * Feature flags use their own range, 101–113, so a screen or source flag passed here gives
   * "unknown"; 106, for example, gives "filter".
   */
  public static String getFeatureName(int featureFlag) {
    String mFeatureName;
    switch (featureFlag) {
      case 101:
        mFeatureName = "remove_watermark";
        break;
      case 102:
        mFeatureName = "frame";
        break;
      case 103:
        mFeatureName = "distort_face";
        break;
      case 104:
        mFeatureName = "video_speed";
        break;
      case 105:
        mFeatureName = "gif_speed";
        break;
      case 106:
        mFeatureName = "filter";
        break;
      case 107:
        mFeatureName = "threeD_Text";
        break;
      case 108:
        mFeatureName = "community";
        break;
      case 109:
        mFeatureName = "save_depth";
        break;
      case 110:
        mFeatureName = "bokeh";
        break;
      case 111:
        mFeatureName = "wallpaper";
        break;
      case 112:
        mFeatureName = "web_viewer";
        break;
      case 113:
        mFeatureName = "more_action_as_link";
        break;
      default:
        mFeatureName = "unknown";
    }
    return mFeatureName;
  }
}
