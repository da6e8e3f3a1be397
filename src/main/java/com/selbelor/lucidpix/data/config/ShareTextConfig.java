/*
 * Lazily created singleton that reads the two share-text parts from remote config on every call.
 * Nothing is cached here, so a newly activated config value shows up without rebuilding the
 * object.
 */
package com.selbelor.lucidpix.data.config;

/**
 * Share text parts served by remote config. ShareUtils joins prefix and suffix with no separator.
 */
public final class ShareTextConfig {

  private static final String KEY_SHARE_TEXT_PREFIX = "share_text_prefix";
  private static final String KEY_SHARE_TEXT_SUFFIX = "share_text_suffix";

  private static volatile ShareTextConfig instance;

  private ShareTextConfig() {
  }

  public static ShareTextConfig getInstance() {
    if (instance == null) {
      synchronized (ShareTextConfig.class) {
        // The second null check inside the lock stops two threads that both passed the first check
        // from creating two instances. Volatile on the field makes the finished object visible to
        // other threads.
        if (instance == null) {
          instance = new ShareTextConfig();
        }
      }
    }
    return instance;
  }

  public String getSharePrefix() {
    return RemoteConfigManager.getInstance().remoteConfig.getString(KEY_SHARE_TEXT_PREFIX);
  }

  public String getShareSuffix() {
    return RemoteConfigManager.getInstance().remoteConfig.getString(KEY_SHARE_TEXT_SUFFIX);
  }
}
