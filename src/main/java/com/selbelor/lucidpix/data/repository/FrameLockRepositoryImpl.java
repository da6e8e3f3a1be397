package com.selbelor.lucidpix.data.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.selbelor.lucidpix.data.config.RemoteConfigManager;

/**
 * The experiment switch comes from remote config; the unlocked state is kept in the app's private
 * preferences, so it outlives the screen that unlocked it.
 */
public class FrameLockRepositoryImpl implements FrameLockRepository {

  private static final String KEY_EXPERIMENT_ENABLED = "iap_experiment_lock_frame_enabled";
  private static final String PREFS_NAME = "frame_lock";
  private static final String KEY_FRAME_UNLOCKED = "key_frame_unlocked";

  private final SharedPreferences preferences;

  public FrameLockRepositoryImpl(Context context) {
    preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  @Override
  public boolean isFrameLockExperienceEnabled() {
    return RemoteConfigManager.getInstance().remoteConfig.getBoolean(KEY_EXPERIMENT_ENABLED);
  }

  @Override
  public void unlockFrame() {
    preferences.edit().putBoolean(KEY_FRAME_UNLOCKED, true).apply();
  }

  @Override
  public boolean isFrameUnlocked() {
    return preferences.getBoolean(KEY_FRAME_UNLOCKED, false);
  }
}
