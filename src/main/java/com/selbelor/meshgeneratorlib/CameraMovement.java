/*
 * Wraps a native camera-motion object from the mesh_generator library, which the static block
 * loads before any native call. The constructor stores the native handle and throws if creation
 * returned 0. Each movement method forwards its point arrays with that handle. release frees the
 * handle once and zeroes it, with finalize as a fallback.
 */
package com.selbelor.meshgeneratorlib;

import android.graphics.RectF;

public class CameraMovement {
  static {
    System.loadLibrary("mesh_generator");
  }

  /**
   * Nonzero from construction until release. The public native methods take it as an explicit
   * argument.
   */
  public long handle;

  public CameraMovement() {
    handle = nativeInit();
    if (handle == 0) {
      throw new IllegalStateException("Initialize native object failed!");
    }
  }

  /**
   * Zeroing the handle makes repeated calls, including the one from finalize, do nothing.
   */
  public final void release() {
    if (handle != 0) {
      nativeRelease(handle);
      handle = 0;
    }
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      release();
    } finally {
      super.finalize();
    }
  }

  public native void nativeMove(long handle,
                                CameraResult cameraResult,
                                float deltaTime,
                                float lookAtX, float lookAtY, float lookAtZ,
                                float posX, float posY, float posZ);

  public final void squareMovements(float[] lookAtPoints, float[] cameraPoints) {
    nativeSquareMovements(handle, lookAtPoints, cameraPoints);
  }

  public final void zoomMovements(float[] lookAtPoints, float[] cameraPoints, RectF deviceRatio) {
    // Packs the rectangle as left, right, bottom, top, which differs from RectF's own left, top,
    // right, bottom order. For example, RectF(0, 1, 2, 3) becomes {0, 2, 3, 1}.
    float[] na = {deviceRatio.left, deviceRatio.right, deviceRatio.bottom, deviceRatio.top};
    nativeZoomMovements(handle, lookAtPoints, cameraPoints, na);
  }

  public final void arcMovements(float[] lookAtPoints, float[] cameraPoints) {
    nativeArcMovements(handle, lookAtPoints, cameraPoints);
  }

  public final void orbitMovements(float[] lookAtPoints, float[] cameraPoints, RectF deviceRatio) {
    // Uses the same left, right, bottom, top packing as zoomMovements.
    float[] na = {deviceRatio.left, deviceRatio.right, deviceRatio.bottom, deviceRatio.top};
    nativeOrbitMovements(handle, lookAtPoints, cameraPoints, na);
  }

  public native void nativeSetTotalFrame(long handle, int nTotalDuration);

  public native int nativeGetMovementStep(long cameraMovement);

  private native long nativeInit();

  private native void nativeRelease(long handle);

  private native void nativeSquareMovements(long handle, float[] lookAtPoints, float[] cameraPoints);

  private native void nativeZoomMovements(long handle, float[] lookAtPoints, float[] cameraPoints, float[] deviceRatio);

  private native void nativeArcMovements(long handle, float[] lookAtPoints, float[] cameraPoints);

  private native void nativeOrbitMovements(long handle, float[] lookAtPoints, float[] cameraPoints, float[] deviceRatio);

}
