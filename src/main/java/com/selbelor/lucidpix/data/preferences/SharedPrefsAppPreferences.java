/*
 * Implements AppPreferences on Android SharedPreferences split across several files: the default
 * preferences for most flags, counters, timestamps and the API URL, one file for mesh timing
 * figures, one for mask values, and two for showcase state. The constructor opens each file once,
 * and the methods then read or write their own keys. Each write goes through apply(), so the new
 * value is visible in memory at once and is saved to disk in the background. Counters are capped
 * when incremented, some one-time flags skip the write when already set, and getClientInfo builds
 * its map from device and package data rather than from stored values.
 */
package com.selbelor.lucidpix.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public final class SharedPrefsAppPreferences implements AppPreferences {

  private static final String PERFORMANCE_KEY_MESH_GENERATE_IMAGE_WIDTH =
      "shared_pref_mesh_generate_image_width";
  private static final String PERFORMANCE_KEY_MESH_GENERATE_TIME =
      "shared_pref_mesh_generate_time";
  private static final String PERFORMANCE_KEY_MESH_GENERATE_DEPTH_WIDTH =
      "shared_pref_mesh_generate_depth_width";

  private static final String PREF_KEY_PRIVACY_AGREEMENT_V2 = "PREF_KEY_PRIVACY_AGREEMENT_V2";
  private static final String PREF_RATE_FIVE_DIALOG_SHOW = "pref_key_rate_five_star_dialog_show";
  private static final String PREF_RATE_FIVE_DIALOG_SHOW_TIMES =
      "pref_key_rate_five_star_dialog_show_times";
  private static final String PREF_RATE_FIVE_DIALOG_NEXT_SHOW_TIME =
      "pref_key_rate_five_star_dialog_next_show_time";

  private static final String PREF_APP_UPDATE_DIALOG_SHOW_TIMES =
      "pref_key_app_udpate_dialog_show_times";
  private static final String PREF_APP_UPDATE_DIALOG_SHOW_ROUND =
      "pref_key_app_udpate_dialog_show_round";

  private static final String IAP_PREFS = "iap_preferences";
  private static final String KEY_TIME_STAMP_MILLIS_LAST_SHOWCASE_DISPLAYED =
      "KEY_TIME_STAMP_MILLIS_LAST_SHOWCASE_DISPLAYED";
  private static final String KEY_3D_PHOTO_SAVED_MANUALLY_TRACTION =
      "KEY_3D_PHOTO_SAVED_MANUALLY_TRACTION";
  private static final String KEY_ACCUMULATE_SHOW_TIMES = "KEY_ACCUMULATE_SHOW_TIMES";
  private static final String PREF_KEY_SAVE_3DPHOTO_TIMES = "pref_key_save_3dphoto_times";
  private static final String PREF_KEY_SAVE_3DVIDEO_TIMES = "pref_key_save_3dvideo_times";
  private static final String PREF_KEY_BACK_FROM_3D_VIEWER_TIMES = "pref_key_back_from_viewer_times";
  private static final String PREF_KEY_CLOUD_UPLOAD_AGREE = "pref_key_cloud_upload_agree";
  private static final String PREF_AUTH_PROVIDER = "pref_key_auth_provider";
  private static final String PREF_KEY_API_BASE_URL = "pref_key_api_base_url";
  private static final String PREF_KEY_DIWALI_DAILY_NOTI_NEXT_TS = "pref_key_diwali_daily_noti_next_ts";



  private static final String PREF_KEY_DIWALI_FRAME_DIALOG_AUTO_SHOW = "pref_key_diwali_frame_dialog_auto_show";
  private static final String PREF_KEY_DIWALI_FRAME_DIALOG_SAVED_SHARED = "pref_key_diwali_frame_dialog_saved_shared";

  private static final String SHARED_PREF_NAME_PERFORMANCE = "performance_preferences";
  private static final String SHARED_PREF_NAME_MASK = "mask_preferences";
  private static final String SHARED_PREF_SHOWCASE_DISPLAY_POOL =
      "shared_pref_showcase_display_pool";
  private static final String SHARED_PREF_KEY_SHOWCASE_CFG = "shared_pref_showcase_config";
  private static final String PREF_KEY_3D_CONVERSION_RED_DOT = "pref_key_3d_conversion_red_dot";

  private final SharedPreferences performancePrefs;
  private final SharedPreferences maskPrefs;
  /**
   * The context's default preference file, which holds most of the flags, counters and timestamps
   * here.
   */
  private final SharedPreferences defaultPrefs;
  private final SharedPreferences showcaseDisplayPoolPrefs;
  private final SharedPreferences showcasePrefs;
  private final SharedPreferences iapPrefs;


  /**
   * Runs on every AppPreferences.getInstance() call, because that method builds a new object each
   * time.
   */
  public SharedPrefsAppPreferences(Context context) {
    defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    maskPrefs = context.getSharedPreferences(SHARED_PREF_NAME_MASK, Context.MODE_PRIVATE);
    performancePrefs =
        context.getSharedPreferences(SHARED_PREF_NAME_PERFORMANCE, Context.MODE_PRIVATE);
    showcasePrefs =
        context.getSharedPreferences(SHARED_PREF_KEY_SHOWCASE_CFG, Context.MODE_PRIVATE);
    showcaseDisplayPoolPrefs =
        context.getSharedPreferences(SHARED_PREF_SHOWCASE_DISPLAY_POOL, Context.MODE_PRIVATE);
    iapPrefs = context.getSharedPreferences(IAP_PREFS, Context.MODE_PRIVATE);

  }

  @Override
  public final String getApiBaseUrl() {
    // Returns null, not an empty string, when the key has never been written.
    return defaultPrefs.getString(PREF_KEY_API_BASE_URL, null);
  }

  @Override
  public final Map<String, String> getClientInfo() {
    // A new map is built on every call, so a caller can change it without affecting other callers.
    Map<String, String> info = new HashMap<>();
    info.put("platform", "android");
    // The SDK level as a number string, for example API 33 gives "33", not the release name.
    info.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
    info.put("device_model", Build.MODEL);
    Context context = LucidPixApplication.getAppContext();
    // If the package lookup fails, a warning is logged and the map is returned without app_version
    // instead of failing the call.
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      info.put("app_version", packageInfo.versionName);
    } catch (PackageManager.NameNotFoundException e) {
      Timber.w(e, "getClientInfo");
    }
    return info;
  }

  @Override
  public final void setAuthProvider(int provider) {
    defaultPrefs.edit().putInt(PREF_AUTH_PROVIDER, provider).apply();
  }

  @Override
  public final boolean isAuthProviderChanged(int provider) {
    // The fallback Integer.MIN_VALUE makes an unset provider differ from every other value. After
    // setAuthProvider(2), checking 2 gives false and checking 3 gives true.
    return defaultPrefs.getInt(PREF_AUTH_PROVIDER, Integer.MIN_VALUE) != provider;
  }

  @Override
  public final long getMeshGenerateTime() {
    // 0 means no figure has been recorded; the two width getters below use the same fallback.
    return performancePrefs.getLong(PERFORMANCE_KEY_MESH_GENERATE_TIME, 0);
  }

  @Override
  public final int getMeshGenerateImageWidth() {
    return performancePrefs.getInt(PERFORMANCE_KEY_MESH_GENERATE_IMAGE_WIDTH, 0);
  }

  @Override
  public final int getMeshGenerateDepthWidth() {
    return performancePrefs.getInt(PERFORMANCE_KEY_MESH_GENERATE_DEPTH_WIDTH, 0);
  }

  @Override public boolean isRateFiveStarDialogShow() {
    // Defaults to true, so the dialog is allowed until disableRateFiveStarDialog stores false;
    // nothing here sets it back to true.
    return defaultPrefs.getBoolean(PREF_RATE_FIVE_DIALOG_SHOW, true);
  }

  @Override
  public final void disableRateFiveStarDialog() {
    defaultPrefs.edit().putBoolean(PREF_RATE_FIVE_DIALOG_SHOW, false).apply();
  }

  @Override
  public final boolean isPrivacyAgreementAccepted() {
    return defaultPrefs.getBoolean(PREF_KEY_PRIVACY_AGREEMENT_V2, false);
  }

  @Override
  public void incrementRateFiveStarDialogShowTimes() {
    // Capped at 10000: 9999 becomes 10000, and later calls keep it at 10000. The save and back
    // counters below use a strict comparison against the same cap, which gives the same result.
    int times = getRateFiveStarDialogShowTimes() + 1;
    times = times >= 10000 ? 10000 : times;
    defaultPrefs.edit().putInt(PREF_RATE_FIVE_DIALOG_SHOW_TIMES, times).apply();
  }

  @Override
  public int getRateFiveStarDialogShowTimes() {
    return defaultPrefs.getInt(PREF_RATE_FIVE_DIALOG_SHOW_TIMES, 0);
  }

  @Override
  public long getRateFiveStarNextShowTime() {
    return defaultPrefs.getLong(PREF_RATE_FIVE_DIALOG_NEXT_SHOW_TIME, 0);
  }

  @Override
  public void setRateFiveStarNextShowTime(long nextShowTime) {
    defaultPrefs.edit().putLong(PREF_RATE_FIVE_DIALOG_NEXT_SHOW_TIME, nextShowTime).apply();
  }

  @Override
  public void incrementThreeDPhotoSaveTimes() {
    int times = getThreeDPhotoSaveTimes() + 1;
    times = times > 10000 ? 10000 : times;
    defaultPrefs.edit().putInt(PREF_KEY_SAVE_3DPHOTO_TIMES, times).apply();
  }

  @Override
  public int getThreeDPhotoSaveTimes() {
    return defaultPrefs.getInt(PREF_KEY_SAVE_3DPHOTO_TIMES, 0);
  }

  @Override
  public void incrementThreeDVideoSaveTimes() {
    int times = getThreeDVideoSaveTimes() + 1;
    times = times > 10000 ? 10000 : times;
    defaultPrefs.edit().putInt(PREF_KEY_SAVE_3DVIDEO_TIMES, times).apply();
  }

  @Override
  public int getThreeDVideoSaveTimes() {
    return defaultPrefs.getInt(PREF_KEY_SAVE_3DVIDEO_TIMES, 0);
  }

  @Override
  public void incrementBackFromViewerTimes() {
    int times = getBackFromViewerTimes() + 1;
    times = times > 10000 ? 10000 : times;
    defaultPrefs.edit().putInt(PREF_KEY_BACK_FROM_3D_VIEWER_TIMES, times).apply();
  }

  @Override
  public int getBackFromViewerTimes() {
    return defaultPrefs.getInt(PREF_KEY_BACK_FROM_3D_VIEWER_TIMES, 0);
  }

  @Override
  public void markCloudUploadAgreed() {
    defaultPrefs.edit().putBoolean(PREF_KEY_CLOUD_UPLOAD_AGREE, true).apply();
  }

  @Override
  public boolean isCloudUploadAgreed() {
    return defaultPrefs.getBoolean(PREF_KEY_CLOUD_UPLOAD_AGREE, false);
  }

  @Override
  public int getAppUpdateDialogShowTimes() {
    return defaultPrefs.getInt(PREF_APP_UPDATE_DIALOG_SHOW_TIMES, 0);
  }

  @Override
  public void setAppUpdateDialogShowTimes(int times) {
    // Stored as given, with no cap, unlike the incrementing counters.
    defaultPrefs.edit().putInt(PREF_APP_UPDATE_DIALOG_SHOW_TIMES, times).apply();
  }

  @Override
  public void setDiwaliDailyNotiNextTs(long ts) {
    defaultPrefs.edit().putLong(PREF_KEY_DIWALI_DAILY_NOTI_NEXT_TS, ts).apply();
  }

  @Override
  public String getAppUpdateDialogShowRound() {
    // An unset round reads as "".
    return defaultPrefs.getString(PREF_APP_UPDATE_DIALOG_SHOW_ROUND, "");
  }

  @Override
  public void setAppUpdateDialogShowRound(String round) {
    defaultPrefs.edit().putString(PREF_APP_UPDATE_DIALOG_SHOW_ROUND, round).apply();
  }

  @Override
  public boolean isCameraBeautyFilterEnabled(Context context) {
    // The key comes from a string resource, which is why a Context is needed. The filter counts as
    // enabled until that key holds false.
    return defaultPrefs.getBoolean(
        context.getString(R.string.settings_camera_beauty_filter_key), true);
  }

  @Override
  public void setMeshGenerateImageWidth(int width) {
    performancePrefs.edit().putInt(PERFORMANCE_KEY_MESH_GENERATE_IMAGE_WIDTH, width).apply();
  }

  @Override
  public void setMeshGenerateDepthWidth(int width) {
    performancePrefs.edit().putInt(PERFORMANCE_KEY_MESH_GENERATE_DEPTH_WIDTH, width).apply();
  }

  @Override
  public void setMeshGenerateTime(long millis) {
    performancePrefs.edit().putLong(PERFORMANCE_KEY_MESH_GENERATE_TIME, millis).apply();
  }

  /**
   * Mask values live in their own file, keyed by the mask name itself; an unset mask reads 0.
   */
  @Override
  public int getMaskValue(String key) {
    return maskPrefs.getInt(key, 0);
  }

  @Override
  public int getMaskPickerValue(String key) {
    // The picker value is keyed by the mask name plus "_picker", so mask "blur" keeps its picker
    // value under "blur_picker" in the same file.
    return maskPrefs.getInt(key + "_picker", 0);
  }

  @Override
  public boolean isThreeDConversionRedDot() {
    return defaultPrefs.getBoolean(PREF_KEY_3D_CONVERSION_RED_DOT, false);
  }

  @Override
  public void setMaskValue(String key, int newValue) {
    maskPrefs.edit().putInt(key, newValue).apply();
  }

  @Override
  public void setMaskPickerValue(String key, int newValue) {
    maskPrefs.edit().putInt(key + "_picker", newValue).apply();
  }

  @Override
  public String getLoginBeginSrc() {
    // The key is a literal repeated in setLoginBeginSrc, and both must match. An unset value reads
    // "".
    return defaultPrefs.getString("pref_key_login_begin_src", "");
  }

  @Override
  public void markShowcaseDisplayed(String showcaseId) {
    // Each showcase id becomes its own boolean key in the display pool file. An id that is already
    // marked is left alone, so no redundant write happens.
    if (showcaseDisplayPoolPrefs.getBoolean(showcaseId, false)) return;
    showcaseDisplayPoolPrefs.edit()
        .putBoolean(showcaseId, true)
        .apply();
  }

  @Override
  public void recordLastShowcaseDisplayed() {
    // Stores the wall-clock time from System.currentTimeMillis, so changing the device clock
    // shifts what later readers compare against.
    showcasePrefs.edit()
        .putLong(KEY_TIME_STAMP_MILLIS_LAST_SHOWCASE_DISPLAYED, System.currentTimeMillis())
        .apply();
  }

  @Override
  public long getDiwaliDailyNotiNextTs() {
    // Reads 0 when nothing has been scheduled.
    return defaultPrefs.getLong(PREF_KEY_DIWALI_DAILY_NOTI_NEXT_TS, 0L);
  }


  @Override
  public boolean isDiwaliFrameDialogAutoShow() {
    // Off until enableDiwaliFrameDialogAutoShow runs; nothing here turns it off again.
    return defaultPrefs.getBoolean(PREF_KEY_DIWALI_FRAME_DIALOG_AUTO_SHOW, false);
  }

  @Override
  public void enableDiwaliFrameDialogAutoShow() {
    defaultPrefs.edit().putBoolean(PREF_KEY_DIWALI_FRAME_DIALOG_AUTO_SHOW, true).apply();
  }


  @Override
  public boolean isDiwaliFrameDialogSavedShared() {
    return defaultPrefs.getBoolean(PREF_KEY_DIWALI_FRAME_DIALOG_SAVED_SHARED, false);
  }

  @Override
  public void markThreeDPhotoSavedManually() {
    // One-time flag: once it is true, later calls return before editing. isRateGatePassed reads
    // the same key from the same showcase file.
    if (showcasePrefs.getBoolean(KEY_3D_PHOTO_SAVED_MANUALLY_TRACTION, false)) return;

    showcasePrefs.edit()
        .putBoolean(KEY_3D_PHOTO_SAVED_MANUALLY_TRACTION, true)
        .apply();
  }

  @Override
  public boolean isRateGatePassed() {
    return showcasePrefs.getBoolean(KEY_3D_PHOTO_SAVED_MANUALLY_TRACTION, false);
  }

  @Override
  public void incrementAccumulateShowTimes() {
    // Stops at 3: counts 0, 1 and 2 each advance by one, and from 3 on the call returns without
    // writing.
    int times = showcasePrefs.getInt(KEY_ACCUMULATE_SHOW_TIMES, 0);
    if (times >= 3) {
      return;
    }
    showcasePrefs.edit()
        .putInt(KEY_ACCUMULATE_SHOW_TIMES, times + 1)
        .apply();
  }

  @Override
  public void setLoginBeginSrc(String source) {
    defaultPrefs.edit().putString("pref_key_login_begin_src", source).apply();
  }

  @Override
  public void markPrivacyAgreementAccepted() {
    // Acceptance is only ever set to true; nothing here clears it.
    defaultPrefs.edit()
        .putBoolean(PREF_KEY_PRIVACY_AGREEMENT_V2, true)
        .apply();
  }

  /**
   * Also only set to true; isThreeDConversionRedDot reads false until this runs.
   */
  @Override public void markThreeDConversionRedDot() {
    defaultPrefs.edit().putBoolean(PREF_KEY_3D_CONVERSION_RED_DOT, true).apply();
  }
}
