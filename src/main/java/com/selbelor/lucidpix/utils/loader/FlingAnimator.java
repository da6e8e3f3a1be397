/*
 * Replays queued scroll offsets to a FlingCallback, one per Handler frame. frameCallback takes the
 * next point from points, or from pendingPoints when points is empty, passes it to onScroll, and
 * reposts itself every 16 ms until a zero offset arrives, which triggers onFling(0, 0). Frames
 * only reach the callback while active is true, and stop cancels the posted callback and empties
 * both queues.
 */
package com.selbelor.lucidpix.utils.loader;

import android.graphics.PointF;
import android.os.Handler;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;

public final class FlingAnimator {

  /**
   * The no-argument Handler constructor binds to the Looper of the thread that creates the
   * animator, so frameCallback runs on that thread.
   */
  static final class FlingHandler extends Handler {
    private WeakReference<FlingAnimator> owner;
    
    public FlingHandler(FlingAnimator owner) {
      super();
      this.owner = new WeakReference<>(owner);
    }
  }

  public void stop() {
    active = false;
    cancelFrame();
    pendingPoints.clear();
    points.clear();
    flinging = false;
  }

  public void cancelFrame() {
    handler.removeCallbacks(frameCallback);
  }

  public interface FlingCallback {
    void onScroll(double offsetX, double offsetY);

    void onFling(double velX, double velY);

    Pair<Float, Float> getVelocity();
  }
  
  public volatile boolean flinging = false;
  public volatile boolean active = false;
  public volatile float offsetX;
  public volatile float offsetY;
  public long lastFrameTime = 0L;
  public int maxFps = 60;

  /**
   * Integer division gives 16 ms between frames.
   */
  private static long frameDelayMs = 1000 / 60;
  private FlingHandler handler;
  public FlingCallback callback;
  private float lastDx;
  private float lastDy;

  public FlingAnimator(FlingCallback callback) {
    this.callback = callback;
    this.handler = new FlingHandler(this);
  }

  private Deque<PointF> pendingPoints = new ArrayDeque<>();
  public Deque<PointF> points = new ArrayDeque<>();

  public float[] matrixValues = new float[9];
  public float[] vectorValues = new float[3];

  public Runnable frameCallback = new Runnable() {
    @Override
    public void run() {
      PointF pd = points.pollFirst();
      if (pd == null) {
        pd = pendingPoints.pollFirst();
        if (pd == null) {
          return;
        }
      }
      // The point has already been polled, so it is dropped when the animator is inactive.
      if (!active) {
        return;
      }
      
      double dx = pd.x;
      double dy = pd.y;
      if (callback != null)
        callback.onScroll(dx, dy);

      // keep posting frames until a zero offset arrives
      if (!(Math.abs(dx) <= 0.0 && Math.abs(dy) <= 0.0)) {
        // The next frame is scheduled only after a nonzero offset.
        handler.postDelayed(frameCallback, frameDelayMs);
      } else {
        lastDx = 0;
        lastDy = 0;
        if (callback != null)
          callback.onFling(0.0, 0.0);
      }
    }
  };

}
