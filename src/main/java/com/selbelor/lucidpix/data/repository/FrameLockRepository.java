package com.selbelor.lucidpix.data.repository;

/**
 * The frame-lock experiment: one frame stays locked until the user shares the app.
 */
public interface FrameLockRepository {

  /**
   * Whether remote config runs the experiment.
   */
  boolean isFrameLockExperienceEnabled();
}
