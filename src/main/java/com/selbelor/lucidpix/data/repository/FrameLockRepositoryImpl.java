/*
 * Answers the frame-lock switch by reading a boolean remote-config key.
 */
package com.selbelor.lucidpix.data.repository;

import android.content.Context;

import com.selbelor.lucidpix.data.config.RemoteConfigManager;

/**
 * The experiment switch comes from remote config.
 */
public class FrameLockRepositoryImpl implements FrameLockRepository {

  private static final String KEY_EXPERIMENT_ENABLED = "iap_experiment_lock_frame_enabled";

  /**
   * The context is neither used nor stored.
   */
  public FrameLockRepositoryImpl(Context context) {
  }

  @Override
  public boolean isFrameLockExperienceEnabled() {
    // Read on every call, so a newly activated config value takes effect without recreating this
    // object.
    return RemoteConfigManager.getInstance().remoteConfig.getBoolean(KEY_EXPERIMENT_ENABLED);
  }
}
