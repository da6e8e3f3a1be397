/*
 * Wraps MMKV, a memory-mapped key-value store, behind static getters and setters for viewer
 * tuning, depth and mesh API settings, per-user refresh timestamps, notification state and
 * purchase data. The lazily built singleton exists to run MMKV.initialize once and to register a
 * handler that discards damaged files and forwards MMKV's log output to Logger. getInstance or
 * ensureInitialized must run before any static accessor, because none of the other accessors
 * initialize MMKV. General values go to the default MMKV instance, purchase values to a separate
 * single-process store opened with a crypt key, and temporary post data to its own store by ID.
 */
package com.selbelor.lucidpix.data.preferences;

import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import logging.core.Logger;

import com.getkeepsafe.relinker.ReLinker;
import com.selbelor.lucidpix.LucidPixApplication;
import com.tencent.mmkv.MMKV;
import com.tencent.mmkv.MMKVHandler;
import com.tencent.mmkv.MMKVLogLevel;
import com.tencent.mmkv.MMKVRecoverStrategic;

import java.util.Set;

public class MmkvStore {

  private static final String SHARED_KEY_MESH_API_MAX_DEPTH = "key_mesh_api_max_depth";
  private static final String SHARED_KEY_MESH_API_DEPTH_SQUEEZE = "key_mesh_api_depth_squeeze";
  private static final String SHARED_KEY_MESH_API_BG_BLUR_SIZE = "key_mesh_api_bg_blur_size";
  private static final String SHARED_KEY_MESH_API_MAX_CONTEXT_COUNT =
      "key_mesh_api_max_context_count";
  private static final String SHARED_KEY_MESH_API_BG_THICKNESS = "key_mesh_api_bg_thickness";
  private static final String SHARED_KEY_MAIN_VIEWER_MAX_HORIZONTAL_DEGREE =
      "key_main_viewer_max_horizontal_degree";
  private static final String SHARED_KEY_MAIN_VIEWER_MAX_VERTICAL_DEGREE =
      "key_main_viewer_max_vertical_degree";
  private static final String SHARED_KEY_MAIN_VIEWER_MAX_CAMERA_OFFSET =
      "key_main_viewer_max_camera_offset";
  private static final String SHARED_KEY_MAIN_VIEWER_SENSITIVITY_FACTOR =
      "key_main_viewer_sensitivity_factor";
  private static final String SHARED_KEY_MAIN_VIEWER_FALLBACK_FACTOR =
      "key_main_viewer_fallback_factor";
  private static final String SHARED_KEY_MAIN_VIEWER_ORTHO_CAMERA_ZOOM_FACTOR =
      "key_main_viewer_ortho_camera_zoom_factor";
  private static final String SHARED_KEY_PYTORCH_MIDAS = "KEY_PYTORCH_MIDAS_";
  private static final String SHARED_KEY_NEXT_CONVERT_3D_PHOTO_TS =
      "key_next_convert_3d_photo_ts";

  private static final String SHARED_KEY_PROFILE_POST = "KEY_PROFILE_POST_";
  private static final String SHARED_KEY_PROFILE_FOLLOWERS = "KEY_PROFILE_FOLLOWERS_";
  private static final String SHARED_KEY_PROFILE_FOLLOWINGS = "KEY_PROFILE_FOLOWINGS_";
  private static final String SHARED_KEY_REFERRER_UID = "key_referrer_uid";

  private static final String SHARED_KEY_SHEET_CAPTION = "key_sheet_caption";
  private static final String SHARED_KEY_SUBMIT_TO_GALLERY_SUCCESS =
      "pref_key_is_submit_to_gallery_succeed";
  private static final String SHARED_KEY_EDITOR_INVOKE_BOKEH = "key_editor_invoke_bokeh";

  private static final String SHARED_KEY_NOTI_INCOMING = "key_noti_incoming";
  private static final String SHARED_KEY_NOTI_CONVERT_3D_DAY = "key_noti_convert_3d_day";
  private static final String SHARED_KEY_NOTI_CONVERT_3D_TIMES_DAILY =
      "key_noti_convert_3d_times_daily";

  private static final String SHARED_KEY_DEPTH_API_VERSION = "key_depth_api_version";
  private static final String SHARED_KEY_DEPTH_API_POST_PROCESS_LEVEL =
      "key_depth_api_post_process_level";

  private static final String SHARED_KEY_USER_GROUP = "key_user_group";
  private static final String SHARED_KEY_USER_CATEGORY = "key_user_category";

  private static final String KEY_USER_3D_FRAME_COUNT = "key_user_3d_frame_count";

  private static final String SHARED_PREF_NAME_IAB = "IAB";
  private static final String SHARED_PREF_IAB_ENCRYPT_KEY = "iab_encrypt_key";
  private static final String SHARED_PREF_KEY_SUBS_PURCHASE_SKU = "key_subs_purchase_sku";
  private static final String SHARED_PREF_KEY_SUBS_PURCHASE_SOURCE = "key_subs_purchase_source";
  private static final String SHARED_PREF_KEY_SUBS_PURCHASE_SUCCESS_BUNDLE =
      "key_subs_purchase_success_bundle";
  private static final String SHARED_PREF_KEY_PREMIUM_PAGE_CFG = "pref_key_premium_page_cfg_";
  private static final String SHARED_PREF_KEY_PREMIUM_COUNTDOWN_START_DATE_TIME =
      "pref_key_premium_countdown_start_datetime_";
  private static final String SHARED_PREF_KEY_PREMIUM_COUNTDOWN_DISPLAY_TIMES =
      "pref_key_premium_countdown_display_times_";
  private static final String SHARED_PREF_KEY_CONSUME_FAILED = "key_consume_failed";
  private static final String SHARED_PREF_KEY_FAILED_AUTO_SAVED = "key_failed_auto_saved";
  private static final String SHARED_PREF_KEY_WATERMARK_PURCHASED = "key_watermark_purchased";
  private static final String TEMP_POST_PREF = "TEMP_POST";
  private static final String SHARED_KEY_REMOTE_DEPTH_API_DEBUG_MODE = "key_remote_depth_api_debug_mode";
  private static final String SHARED_KEY_MESH_INPAINTER_ENABLED = "key_mesh_inpainter_enabled";

  /**
   * Volatile so that a thread seeing a non-null instance in getInstance's unlocked first check
   * also sees a fully constructed object.
   */
  private volatile static MmkvStore instance;

  /**
   * Runs once, from getInstance; all store files live in an "mmkv" folder under the app's private
   * files directory.
   */
  private MmkvStore() {
    String rootDir =
        LucidPixApplication.getAppContext().getFilesDir().getAbsolutePath() + "/mmkv";
    // Native library is loaded through ReLinker
    MMKV.initialize(rootDir, new MMKV.LibLoader() {
      @Override
      public void loadLibrary(String libName) {
        ReLinker.loadLibrary(LucidPixApplication.getAppContext(), libName);
        Logger.debug("mmkv ReLinker lib: %s", libName);
      }
    });
    Logger.debug("mmkv rootdir: %s", rootDir);
    // The handler is registered globally, so it covers the default store and every ID-based store
    // opened later.
    MMKV.registerHandler(new MMKVHandler() {

      // On a checksum mismatch the store's contents are discarded rather than recovered, so its
      // values read back as their defaults afterwards.
      @Override public MMKVRecoverStrategic onMMKVCRCCheckFail(String mmapID) {
        return MMKVRecoverStrategic.OnErrorDiscard;
      }

      // A file with an invalid length is handled the same way: its data is dropped.
      @Override public MMKVRecoverStrategic onMMKVFileLengthError(String mmapID) {
        return MMKVRecoverStrategic.OnErrorDiscard;
      }

      @Override
      public void mmkvLog(MMKVLogLevel level, String file, int line, String function, String message) {
        // Warnings and errors get a new Exception so Logger records a stack trace; any level
        // without a case here is not logged at all.
        switch (level) {
          case LevelDebug:
            Logger.debug("[%s:%d] %s:%s", file, line, function, message);
            break;
          case LevelInfo:
            Logger.info("[%s:%d] %s:%s", file, line, function, message);
            break;
          case LevelWarning:
            Logger.warn(new Exception("MMKV_Warn"), "[%s:%d] %s:%s", file, line, function, message);
            break;
          case LevelError:
            Logger.error(new Exception("MMKV_Error"), "[%s:%d] %s:%s", file, line, function, message);
            break;
        }
      }
    });
  }

  /**
   * The unlocked check keeps later calls free of locking, and the second check inside the lock
   * stops two threads that both saw null from initializing MMKV twice.
   */
  public static MmkvStore getInstance() {
    if (instance == null) {
      synchronized (MmkvStore.class) {
        // Double check
        if (instance == null) {
          instance = new MmkvStore();
        }
      }
    }

    return instance;
  }

  /**
   * decodeBool without a default reads false when the key has never been written; the other
   * single-argument boolean reads below behave the same way.
   */
  public static boolean isRemoteDepthApiDebugMode() {
    return MMKV.defaultMMKV().decodeBool(SHARED_KEY_REMOTE_DEPTH_API_DEBUG_MODE);
  }

  /**
   * The second argument of each tuning getter is the value returned until the key is written: 3.0
   * max depth, 1.0 squeeze, blur size 10, context count 20 and thickness 70.
   */
  public static float getMeshApiMaxDepth() {
    return MMKV.defaultMMKV().decodeFloat(SHARED_KEY_MESH_API_MAX_DEPTH, 3.0f);
  }

  public static float getMeshApiDepthSqueeze() {
    return MMKV.defaultMMKV().decodeFloat(SHARED_KEY_MESH_API_DEPTH_SQUEEZE, 1.0f);
  }

  public static int getMeshApiBgBlurSize() {
    return MMKV.defaultMMKV().decodeInt(SHARED_KEY_MESH_API_BG_BLUR_SIZE, 10);
  }

  public static int getMeshApiMaxContextCount() {
    return MMKV.defaultMMKV().decodeInt(SHARED_KEY_MESH_API_MAX_CONTEXT_COUNT, 20);
  }

  public static int getMeshApiBgThickness() {
    return MMKV.defaultMMKV().decodeInt(SHARED_KEY_MESH_API_BG_THICKNESS, 70);
  }

  /**
   * Viewer fallbacks when unset: 10 for each axis limit, 200 for the camera offset, and 0.5, 0.2
   * and 0.8 for the sensitivity, fallback and ortho zoom factors.
   */
  public static int getMainViewerMaxHorizontalDegree() {
    return MMKV.defaultMMKV().decodeInt(SHARED_KEY_MAIN_VIEWER_MAX_HORIZONTAL_DEGREE, 10);
  }

  public static int getMainViewerMaxVerticalDegree() {
    return MMKV.defaultMMKV().decodeInt(SHARED_KEY_MAIN_VIEWER_MAX_VERTICAL_DEGREE, 10);
  }

  public static int getMainViewerMaxCameraOffset() {
    return MMKV.defaultMMKV().decodeInt(SHARED_KEY_MAIN_VIEWER_MAX_CAMERA_OFFSET, 200);
  }

  public static double getMainViewerSensitivityFactor() {
    return MMKV.defaultMMKV().decodeDouble(SHARED_KEY_MAIN_VIEWER_SENSITIVITY_FACTOR, 0.5);
  }

  public static double getMainViewerFallbackFactor() {
    return MMKV.defaultMMKV().decodeDouble(SHARED_KEY_MAIN_VIEWER_FALLBACK_FACTOR, 0.2);
  }

  public static double getMainViewerOrthoCameraZoomFactor() {
    return MMKV.defaultMMKV().decodeDouble(SHARED_KEY_MAIN_VIEWER_ORTHO_CAMERA_ZOOM_FACTOR, 0.8);
  }

  public static boolean isMeshInpainterEnabled() {
    return MMKV.defaultMMKV().decodeBool(SHARED_KEY_MESH_INPAINTER_ENABLED);
  }

  /**
   * The flag is per user: the key is the prefix followed by the uid, so "u1" reads
   * KEY_PYTORCH_MIDAS_u1, and a null uid reads the key ending in "null".
   */
  public static boolean isPytorchMidasEnabled(String uid) {
    return MMKV.defaultMMKV().decodeBool(SHARED_KEY_PYTORCH_MIDAS + uid);
  }

  /**
   * Reads 0 when the key is absent. Unlike the setter, this accepts an empty uid, which reads the
   * bare prefix key that the setter skips, so the result is 0.
   */
  public static long getProfilePostTs(String uid) {
    return MMKV.defaultMMKV().decodeLong(SHARED_KEY_PROFILE_POST + uid);
  }

  public static void setProfilePostTs(String uid, long ts) {
    // A null or empty uid is ignored, so nothing is stored under the bare prefix key; the
    // followers and followings setters below follow the same rule.
    if (TextUtils.isEmpty(uid)) return;
    MMKV.defaultMMKV().encode(SHARED_KEY_PROFILE_POST + uid, ts);
  }

  public static long getProfileFollowersTs(String uid) {
    return MMKV.defaultMMKV().decodeLong(SHARED_KEY_PROFILE_FOLLOWERS + uid);
  }

  public static void setProfileFollowersTs(String uid, long ts) {
    if (TextUtils.isEmpty(uid)) return;
    MMKV.defaultMMKV().encode(SHARED_KEY_PROFILE_FOLLOWERS + uid, ts);
  }

  public static long getProfileFollowingsTs(String uid) {
    return MMKV.defaultMMKV().decodeLong(SHARED_KEY_PROFILE_FOLLOWINGS + uid);
  }

  public static void setProfileFollowingsTs(String uid, long ts) {
    if (TextUtils.isEmpty(uid)) return;
    MMKV.defaultMMKV().encode(SHARED_KEY_PROFILE_FOLLOWINGS + uid, ts);
  }

  /**
   * An unset caption reads as the empty string rather than null.
   */
  public static String getSheetCaption() {
    return MMKV.defaultMMKV().decodeString(SHARED_KEY_SHEET_CAPTION, "");
  }

  public static void setSheetCaption(String caption) {
    MMKV.defaultMMKV().encode(SHARED_KEY_SHEET_CAPTION, caption);
  }

  public static void setSubmitToGallerySucceed(boolean isSucceed) {
    MMKV.defaultMMKV().encode(SHARED_KEY_SUBMIT_TO_GALLERY_SUCCESS, isSucceed);
  }

  public static boolean isNotiIncoming() {
    return MMKV.defaultMMKV().decodeBool(SHARED_KEY_NOTI_INCOMING);
  }

  public static void setNotiIncoming(boolean yes) {
    MMKV.defaultMMKV().encode(SHARED_KEY_NOTI_INCOMING, yes);
  }

  public static void setNextConvert3dPhotoTs(long ts) {
    MMKV.defaultMMKV().encode(SHARED_KEY_NEXT_CONVERT_3D_PHOTO_TS, ts);
  }

  public static int getNotiConvert3dTimesDaily() {
    MMKV mmkv = MMKV.defaultMMKV();
    // Reads with an explicit default of 0, using the same key
    // the setter writes.
    return mmkv.decodeInt(SHARED_KEY_NOTI_CONVERT_3D_TIMES_DAILY, 0);
  }

  public static void setNotiConvert3dTimesDaily(int times) {
    MMKV.defaultMMKV().encode(SHARED_KEY_NOTI_CONVERT_3D_TIMES_DAILY, times);
  }

  public static void setNotiConvert3dDay(long day) {
    MMKV.defaultMMKV().encode(SHARED_KEY_NOTI_CONVERT_3D_DAY, day);
  }

  /**
   * An unset user group reads "external", and an unset category reads "General".
   */
  public static String getUserGroup() {
    return MMKV.defaultMMKV().decodeString(SHARED_KEY_USER_GROUP, "external");
  }

  public static String getUserCategory() {
    return MMKV.defaultMMKV().decodeString(SHARED_KEY_USER_CATEGORY, "General");
  }

  public static void setUserCategory(String category) {
    MMKV.defaultMMKV().encode(SHARED_KEY_USER_CATEGORY, category);
  }

  public static void setReferrerUid(String uid) {
    MMKV.defaultMMKV().encode(SHARED_KEY_REFERRER_UID, uid);
  }

  public static void setDepthApiPostProcessLevel(String level) {
    MMKV.defaultMMKV().encode(SHARED_KEY_DEPTH_API_POST_PROCESS_LEVEL, level);
  }

  public static String getDepthApiPostProcessLevel() {
    return MMKV.defaultMMKV().decodeString(SHARED_KEY_DEPTH_API_POST_PROCESS_LEVEL, "");
  }

  /**
   * The key is a string literal, not one of this class's constants, so any code that writes it
   * must use the identical string.
   */
  public static boolean isPdm() {
    return MMKV.defaultMMKV().decodeBool("key_pdm");
  }

  /**
   * Read-and-clear: the flag is returned once and reset to false, so a second call returns false
   * until setEditorInvokeBokeh(true) runs again.
   */
  public static boolean popEditorInvokeBokeh() {
    MMKV mmkv = MMKV.defaultMMKV();
    boolean value = mmkv.decodeBool(SHARED_KEY_EDITOR_INVOKE_BOKEH);
    setEditorInvokeBokeh(false);
    return value;
  }

  public static void setEditorInvokeBokeh(boolean invoke) {
    MMKV.defaultMMKV().encode(SHARED_KEY_EDITOR_INVOKE_BOKEH, invoke);
  }

  /**
   * Reads 0 when no version has been stored.
   */
  public static int getDepthApiVersion() {
    return MMKV.defaultMMKV().decodeInt(SHARED_KEY_DEPTH_API_VERSION, 0);
  }

  public static void setDepthApiVersion(int version) {
    MMKV.defaultMMKV().encode(SHARED_KEY_DEPTH_API_VERSION, version);
  }

  /**
   * A separate store opened by ID, with the default mode and no crypt key, so its keys never mix
   * with the default store's keys.
   */
  public static MMKV getTempPostStore() {
    return MMKV.mmkvWithID(TEMP_POST_PREF);
  }

  /**
   * The purchase store, in single-process mode and opened with a crypt key. Every IAB method below
   * opens it with this same ID, mode and key, so all of them read and write one store.
   */
  public static MMKV getIabStore() {
    return MMKV.mmkvWithID(SHARED_PREF_NAME_IAB, MMKV.SINGLE_PROCESS_MODE, SHARED_PREF_IAB_ENCRYPT_KEY);
  }

  public static MMKV getDefaultStore() {
    return MMKV.defaultMMKV();
  }

  /**
   * The purchase store, the same one getIabStore() returns: setWatermarkPurchased and the
   * consume-failed set are kept there.
   */
  public static MMKV getStore() {
    return getIabStore();
  }

  /**
   * Runs getInstance() once, so MMKV.initialize has run before a static accessor is used.
   */
  public static void ensureInitialized() {
    getInstance();
  }

  /**
   * The config is stored per SKU under the prefix plus the SKU. An empty or null SKU is dropped,
   * and the getter returns "" when nothing has been stored.
   */
  public static void setPremiumPageCfg(String sku, String json) {
    if (TextUtils.isEmpty(sku)) return;
    MMKV.mmkvWithID(SHARED_PREF_NAME_IAB, MMKV.SINGLE_PROCESS_MODE, SHARED_PREF_IAB_ENCRYPT_KEY).encode(SHARED_PREF_KEY_PREMIUM_PAGE_CFG + sku,
        json);
  }

  public static String getPremiumPageCfg(String sku) {
    return MMKV.mmkvWithID(SHARED_PREF_NAME_IAB, MMKV.SINGLE_PROCESS_MODE, SHARED_PREF_IAB_ENCRYPT_KEY).decodeString(SHARED_PREF_KEY_PREMIUM_PAGE_CFG + sku, "");
  }

  /**
   * Negative datetimes are stored as 0, so -5 becomes 0. The getter reads 0 when the key is unset
   * and does not check the SKU.
   */
  public static void setPremiumCountdownStartDatetime(String sku, long datetime) {
    if (TextUtils.isEmpty(sku)) return;
    MMKV.mmkvWithID(SHARED_PREF_NAME_IAB, MMKV.SINGLE_PROCESS_MODE, SHARED_PREF_IAB_ENCRYPT_KEY).encode(
        SHARED_PREF_KEY_PREMIUM_COUNTDOWN_START_DATE_TIME + sku, (datetime < 0) ? 0 : datetime);
  }

  public static long getPremiumCountdownStartDatetime(String sku) {
    return MMKV.mmkvWithID(SHARED_PREF_NAME_IAB, MMKV.SINGLE_PROCESS_MODE, SHARED_PREF_IAB_ENCRYPT_KEY)
        .decodeLong(SHARED_PREF_KEY_PREMIUM_COUNTDOWN_START_DATE_TIME + sku);
  }

  /**
   * Negative counts are clamped the same way, so -2 is stored as 0.
   */
  public static void setPremiumCountdownDisplayTimes(String sku, int times) {
    if (TextUtils.isEmpty(sku)) return;
    MMKV.mmkvWithID(SHARED_PREF_NAME_IAB, MMKV.SINGLE_PROCESS_MODE, SHARED_PREF_IAB_ENCRYPT_KEY).encode(
        SHARED_PREF_KEY_PREMIUM_COUNTDOWN_DISPLAY_TIMES + sku, (times < 0) ? 0 : times);
  }

  public static int getPremiumCountdownDisplayTimes(String sku) {
    // -1 marks an empty or null SKU, which the setter never stores, while 0 means a valid SKU with
    // nothing recorded yet.
    if (TextUtils.isEmpty(sku)) return -1;
    return MMKV.mmkvWithID(SHARED_PREF_NAME_IAB, MMKV.SINGLE_PROCESS_MODE, SHARED_PREF_IAB_ENCRYPT_KEY)
        .decodeInt(SHARED_PREF_KEY_PREMIUM_COUNTDOWN_DISPLAY_TIMES + sku, 0);
  }

  /**
   * Rewrites the whole set. A null result means no set was ever stored, so there is nothing to
   * remove. Otherwise the set minus the SKU is written back, even when the SKU was not in it.
   */
  public static void removeConsumeFailedSku(String sku) {
    Set<String> set = getConsumeFailedSkus();
    if (set == null) return;
    set.remove(sku);
    MMKV.mmkvWithID(SHARED_PREF_NAME_IAB, MMKV.SINGLE_PROCESS_MODE, SHARED_PREF_IAB_ENCRYPT_KEY).encode(
        SHARED_PREF_KEY_CONSUME_FAILED, set);
  }

  /**
   * Returns null, not an empty set, when the key is absent, so callers must null-check as
   * removeConsumeFailedSku does.
   */
  public static Set<String> getConsumeFailedSkus() {
    return MMKV.mmkvWithID(SHARED_PREF_NAME_IAB, MMKV.SINGLE_PROCESS_MODE, SHARED_PREF_IAB_ENCRYPT_KEY).decodeStringSet(SHARED_PREF_KEY_CONSUME_FAILED, null);
  }

  public static void setFailedAutoSaved(boolean autoSaved) {
    MMKV.mmkvWithID(SHARED_PREF_NAME_IAB, MMKV.SINGLE_PROCESS_MODE, SHARED_PREF_IAB_ENCRYPT_KEY).encode(
        SHARED_PREF_KEY_FAILED_AUTO_SAVED, autoSaved);
  }

  public static boolean isFailedAutoSaved() {
    MMKV mmkv = MMKV.mmkvWithID(SHARED_PREF_NAME_IAB, MMKV.SINGLE_PROCESS_MODE, SHARED_PREF_IAB_ENCRYPT_KEY);
    // Reads with an explicit false default.
    return mmkv.decodeBool(SHARED_PREF_KEY_FAILED_AUTO_SAVED, false);
  }

  public static void setSubsPurchaseSku(String sku) {
    MMKV.mmkvWithID(SHARED_PREF_NAME_IAB, MMKV.SINGLE_PROCESS_MODE, SHARED_PREF_IAB_ENCRYPT_KEY).encode(
        SHARED_PREF_KEY_SUBS_PURCHASE_SKU, sku);
  }

  /**
   * An unset SKU reads "unknown"; getSubsPurchaseSource uses the same fallback.
   */
  public static String getSubsPurchaseSku() {
    return MMKV.mmkvWithID(SHARED_PREF_NAME_IAB, MMKV.SINGLE_PROCESS_MODE, SHARED_PREF_IAB_ENCRYPT_KEY).decodeString(
        SHARED_PREF_KEY_SUBS_PURCHASE_SKU, "unknown");
  }

  /**
   * Passing null removes the stored bundle instead of writing an empty one.
   */
  public static void setSubsPurchaseSuccessBundle(Bundle bundle) {
    if (bundle == null) {
      MMKV.mmkvWithID(SHARED_PREF_NAME_IAB, MMKV.SINGLE_PROCESS_MODE, SHARED_PREF_IAB_ENCRYPT_KEY)
          .remove(SHARED_PREF_KEY_SUBS_PURCHASE_SUCCESS_BUNDLE);
    } else {
      MMKV mmkv = MMKV.mmkvWithID(SHARED_PREF_NAME_IAB, MMKV.SINGLE_PROCESS_MODE, SHARED_PREF_IAB_ENCRYPT_KEY);
      // The bundle is stored as marshalled parcel bytes
      Parcel parcel = Parcel.obtain();
      bundle.writeToParcel(parcel, bundle.describeContents());
      byte[] data = parcel.marshall();
      // marshall() has already copied the parcel's bytes into data, so the parcel can be returned
      // to the pool before the write.
      parcel.recycle();
      mmkv.encode(
          SHARED_PREF_KEY_SUBS_PURCHASE_SUCCESS_BUNDLE, data);
    }
  }

  public static void setWatermarkPurchased(boolean watermarkPurchased) {
    MMKV.mmkvWithID(SHARED_PREF_NAME_IAB, MMKV.SINGLE_PROCESS_MODE, SHARED_PREF_IAB_ENCRYPT_KEY).encode(
        SHARED_PREF_KEY_WATERMARK_PURCHASED, watermarkPurchased);
  }

  public static String getSubsPurchaseSource() {
    return MMKV.mmkvWithID(SHARED_PREF_NAME_IAB, MMKV.SINGLE_PROCESS_MODE, SHARED_PREF_IAB_ENCRYPT_KEY).decodeString(
        SHARED_PREF_KEY_SUBS_PURCHASE_SOURCE, "unknown");
  }

  /**
   * The counter is stored as a long and starts from 0 when unset, so the first call stores 1.
   */
  public static void incrementUser3dFrameCount() {
    long count = MMKV.defaultMMKV().decodeLong(KEY_USER_3D_FRAME_COUNT) + 1;
    MMKV.defaultMMKV().encode(KEY_USER_3D_FRAME_COUNT,count);
  }
}
