package com.selbelor.lucidpix.data.repository;

/**
 * The frame-lock experiment: one frame stays locked until the user shares the app, and the share
 * unlocks it for good.
 */
public interface FrameLockRepository {

  /**
   * Whether remote config runs the experiment.
   */
  boolean isFrameLockExperienceEnabled();

  void unlockFrame();

  boolean isFrameUnlocked();
}
