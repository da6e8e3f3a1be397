/*
 * Wraps the single FirebaseRemoteConfig instance and reads flags and numbers straight from it on
 * each call. The mask and group tables are parsed from JSON strings into public maps, which stay
 * as they are until a reload method runs again. The premium-sheet maps are instead parsed anew on
 * every call. Callers get the shared manager through getInstance, whose constructor registers the
 * XML defaults, and read the cached maps directly off its fields; the config timestamp is written
 * to MmkvStore rather than held here.
 */
package com.selbelor.lucidpix.data.config;

import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.preferences.MmkvStore;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Remote config values, flags and mask tables. The in-app defaults come from
 * R.xml.remote_config_defaults. The mask and group maps are parsed from JSON objects keyed by mask
 * or group name, and are only reparsed by the reload methods.
 */
public final class RemoteConfigManager {

  /**
   * Remote config parameter names. Each getter reads its value by one of these keys at call time,
   * so a newly activated config shows up on the next call.
   */
  private static final String KEY_API_TIMEOUT_MS = "lucid_api_timeout_ms";
  private static final String KEY_IMAGE_UPLOAD_ENABLED = "image_upload_enabled";
  /**
   * Prefix only: isFeatureEnabled appends the feature number, so feature 0 reads
   * "image_upload_feature_0".
   */
  private static final String KEY_IMAGE_UPLOAD_FEATURE = "image_upload_feature_";
  private static final String KEY_CONVERT_3D_ENABLED = "regular_check_album_enabled";
  private static final String KEY_RATE_DIALOG_ENABLED = "rate_dialog_enabled";
  private static final String KEY_RATE_SAVED_PHOTO_FREQUENCY = "rate_dialog_saved_photo_frequency";
  private static final String KEY_RATE_BACK_FROM_VIEWER_FREQUENCY =
      "rate_dialog_back_from_viewer_frequency";
  private static final String KEY_RATE_GATE_ENABLED = "rate_gate_enabled";
  private static final String KEY_CHALLENGE_ENABLED = "challenge_enabled";
  private static final String KEY_NOTI_ITEM_ENABLED = "noti_item_enabled";
  private static final String KEY_LOCATION = "location";
  private static final String KEY_SIMPLE_FLOW_PREMIUM_SHEET = "simple_flow_premium_sheet";
  private static final String KEY_IM_PREMIUM_SHEET = "im_premium_sheet";
  private static final String KEY_MASK_ORDER = "mask_order";
  private static final String KEY_MASK_TIERS = "mask_tiers";
  private static final String KEY_HIDDEN_MASK_IDS = "mask_hidden_ids";
  private static final String KEY_MASK_NAMES = "mask_names";
  private static final String KEY_GROUP_ORDER = "mask_group_order";
  private static final String KEY_HIDDEN_GROUP_IDS = "mask_group_hidden_ids";
  private static final String KEY_GROUP_NAMES = "mask_group_names";
  private static final String KEY_GROUP_MASK_IDS = "mask_group_mask_ids";

  /**
   * Key in MmkvStore's default store, not a remote config parameter.
   */
  private static final String SHARED_KEY_CONFIG_TIMESTAMP = "key_config_timestamp";

  /**
   * Full generic types for Gson; with a raw Map, Gson would turn JSON numbers into Double values
   * instead of Integer.
   */
  private static final Type INT_MAP = new TypeToken<Map<String, Integer>>() {}.getType();
  private static final Type STRING_MAP = new TypeToken<Map<String, String>>() {}.getType();
  private static final Type BOOLEAN_MAP = new TypeToken<Map<String, Boolean>>() {}.getType();
  private static final Type STRING_ARRAY_MAP = new TypeToken<Map<String, String[]>>() {}.getType();

  private static volatile RemoteConfigManager instance;

  public final FirebaseRemoteConfig remoteConfig;

  private final Gson gson = new Gson();

  /**
   * Starts null and stays null until reloadMaskOrder runs; like the other mask maps, it is
   * replaced as a whole rather than edited.
   */
  public Map<String, Integer> maskOrderMap;
  public boolean maskOrderStale;
  public Map<String, Integer> maskTierMap;
  public boolean maskTierStale;
  public Map<String, Integer> hiddenMaskIdMap;
  public boolean hiddenMaskIdStale;
  public Map<String, String> maskNameMap;
  public boolean maskNameStale;

  public final GroupCache groupCache = new GroupCache();

  /**
   * Group tables, all filled together by reloadGroups().
   */
  public static final class GroupCache {
    public Map<String, Integer> groupOrder;
    public boolean groupOrderStale;
    public Map<String, Integer> hiddenGroupIds;
    public boolean hiddenGroupIdsStale;
    public Map<String, String> groupNames;
    public boolean groupNamesStale;
    public Map<String, String[]> groupMaskIds;
    public boolean groupMaskIdsStale;
  }

  private RemoteConfigManager() {
    remoteConfig = FirebaseRemoteConfig.getInstance();
    // Defaults are applied asynchronously, so a getter called right after construction may still
    // see the library's static default for a key (false, 0 or an empty string).
    remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
  }

  public static RemoteConfigManager getInstance() {
    // The volatile field and the second check inside the lock keep two threads from each building
    // a manager.
    if (instance == null) {
      synchronized (RemoteConfigManager.class) {
        if (instance == null) {
          instance = new RemoteConfigManager();
        }
      }
    }
    return instance;
  }

  public long getTimeoutMs() {
    return remoteConfig.getLong(KEY_API_TIMEOUT_MS);
  }

  /**
   * Upload switch of one capture or conversion flow, e.g. 0 for the camera shot.
   */
  public boolean isFeatureEnabled(int feature) {
    return remoteConfig.getBoolean(KEY_IMAGE_UPLOAD_FEATURE + feature);
  }

  public boolean isImageUploadEnabled() {
    return remoteConfig.getBoolean(KEY_IMAGE_UPLOAD_ENABLED);
  }

  public boolean isConvert3dEnabled() {
    return remoteConfig.getBoolean(KEY_CONVERT_3D_ENABLED);
  }

  public boolean isRateDialogEnabled() {
    return remoteConfig.getBoolean(KEY_RATE_DIALOG_ENABLED);
  }

  public int getSavedPhotoFrequency() {
    // The remote long is narrowed to int with a plain cast, which keeps only its low 32 bits; the
    // same holds for getBackFromViewerFrequency.
    return (int) remoteConfig.getLong(KEY_RATE_SAVED_PHOTO_FREQUENCY);
  }

  public int getBackFromViewerFrequency() {
    return (int) remoteConfig.getLong(KEY_RATE_BACK_FROM_VIEWER_FREQUENCY);
  }

  public boolean isRateGateEnabled() {
    return remoteConfig.getBoolean(KEY_RATE_GATE_ENABLED);
  }

  public boolean isChallengeEnabled() {
    return remoteConfig.getBoolean(KEY_CHALLENGE_ENABLED);
  }

  public boolean isNotiItemEnabled() {
    return remoteConfig.getBoolean(KEY_NOTI_ITEM_ENABLED);
  }

  public String getLocation() {
    return remoteConfig.getString(KEY_LOCATION);
  }

  /**
   * Time of the config in use; 0 marks it stale.
   */
  public void setConfigTimestamp(long timestamp) {
    MmkvStore.ensureInitialized();
    MmkvStore.getDefaultStore().encode(SHARED_KEY_CONFIG_TIMESTAMP, timestamp);
  }

  public Map<String, Boolean> getSimpleFlowPremiumSheet() {
    // Parsed on every call, unlike the mask tables, so it always follows the current config string
    // but returns a fresh map each time.
    return parseMap(KEY_SIMPLE_FLOW_PREMIUM_SHEET, BOOLEAN_MAP);
  }

  public Map<String, Boolean> getImPremiumSheet() {
    return parseMap(KEY_IM_PREMIUM_SHEET, BOOLEAN_MAP);
  }

  public void reloadMaskOrder() {
    // Replaces the whole map in one assignment, so a reader still holding the old map keeps a
    // consistent copy.
    maskOrderMap = parseMap(KEY_MASK_ORDER, INT_MAP);
  }

  public void reloadMaskTiers() {
    maskTierMap = parseMap(KEY_MASK_TIERS, INT_MAP);
  }

  public void reloadHiddenMaskIds() {
    hiddenMaskIdMap = parseMap(KEY_HIDDEN_MASK_IDS, INT_MAP);
  }

  public void reloadMaskNames() {
    maskNameMap = parseMap(KEY_MASK_NAMES, STRING_MAP);
  }

  /**
   * Reparses all four group tables and clears their stale flags.
   */
  public void reloadGroups() {
    // Each table is parsed before its flag is cleared. If one parse throws, that flag and all
    // later ones keep their old values, while the tables before it are already replaced.
    groupCache.groupOrder = parseMap(KEY_GROUP_ORDER, INT_MAP);
    groupCache.groupOrderStale = false;
    groupCache.hiddenGroupIds = parseMap(KEY_HIDDEN_GROUP_IDS, INT_MAP);
    groupCache.hiddenGroupIdsStale = false;
    groupCache.groupNames = parseMap(KEY_GROUP_NAMES, STRING_MAP);
    groupCache.groupNamesStale = false;
    groupCache.groupMaskIds = parseMap(KEY_GROUP_MASK_IDS, STRING_ARRAY_MAP);
    groupCache.groupMaskIdsStale = false;
  }

  /**
   * An unset key gives an empty map.
   */
  private <V> Map<String, V> parseMap(String key, Type type) {
    // FirebaseRemoteConfig returns an empty string for a key with no value, which leads to the
    // empty map below.
    String json = remoteConfig.getString(key);
    if (TextUtils.isEmpty(json)) {
      return new HashMap<>();
    }
    // Malformed JSON makes Gson throw an unchecked JsonSyntaxException to the caller, and the
    // literal string null gives null rather than a map. For example, {"m1":3} with INT_MAP gives a
    // map from "m1" to 3.
    return gson.fromJson(json, type);
  }
}
