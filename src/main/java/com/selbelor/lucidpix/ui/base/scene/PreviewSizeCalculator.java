package com.selbelor.lucidpix.ui.base.scene;

import timber.log.Timber;

import android.util.Size;

/**
 * Picks the preview mesh width from the image width, the screen width and the previous run.
 */
public final class PreviewSizeCalculator implements ViewerSizing {

  /**
   * Presets are ascending and 180 apart. snapToPreset needs the order, and the +180 in calculate()
   * is exactly one step.
   */
  private static final int[] PRESET_SIZES = {360, 540, 720, 900, 1080, 1260, 1440};

  private int imageWidth;
  private int screenLimit;
  private int lastWidth;
  private long lastCostTime;
  private int size; // for result

  public PreviewSizeCalculator(int imageWidth, int screenWidth, int lastWidth, long lastCostTime) {
    this.imageWidth = imageWidth;
    // The screen limit never exceeds the largest preset, 1440.
    this.screenLimit = (int) Math.min(screenWidth, PRESET_SIZES[PRESET_SIZES.length - 1]);
    this.lastWidth = lastWidth;
    this.lastCostTime = lastCostTime;
  }

  /**
   * Returns the largest preset not above size, clamped to the ends: 1000 gives 900, 200 gives 360,
   * 2000 gives 1440.
   */
  private static int snapToPreset(int size) {
    if (size < PRESET_SIZES[0]) return PRESET_SIZES[0];

    for (int i = 0; i < PRESET_SIZES.length - 1; i++) {
      if (size >= PRESET_SIZES[i] && size < PRESET_SIZES[i + 1]) {
        return PRESET_SIZES[i];
      }
    }
    return PRESET_SIZES[PRESET_SIZES.length - 1];
  }

  @Override public final Size getPreferSize() {
    return new Size(size, 1);
  }

  @Override
  public final Size getMaxSize() {
    // Fixed at 512 regardless of the inputs.
    return new Size(512, 1);
  }

  /**
   * Until this runs, size is 0 and getPreferSize returns width 0.
   */
  @Override public final void calculate() {
    final int imageLim = Math.min(imageWidth, screenLimit);

    // Both values are zero after resetPreviewConfig or before any stored run.
    if (lastWidth != 0 && lastCostTime != 0) {
      if (lastCostTime < 0) {
        // timeout: drop to one preset down
        size = snapToPreset(lastWidth - 1);
      } else if (lastCostTime < 2000) {
        // fast (<2s): step up to next preset
        size = snapToPreset(lastWidth + 180);
      } else if (lastCostTime > 5000) {
        // slow (>5s): drop to one preset down
        size = snapToPreset(lastWidth - 1);
      } else {
        // medium (2-5s): keep current preset
        size = lastWidth;
      }
    } else {
      // first run: snap to the preset at or below the limit
      size = snapToPreset(imageLim);
    }

    // never exceed the image and screen limit
    if (size > imageLim) {
      // The clamp result is a preset, so an image narrower than 360 still gets 360.
      size = snapToPreset(imageLim);
    }

    Timber.d("doCalculate: Image (%d), Last %d (%d), Now (%d)",
        imageLim, lastCostTime, lastWidth, size);
  }
}
