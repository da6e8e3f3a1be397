/*
 * Forwards one SurfaceHolder's lifecycle to a WallpaperUiHelper. Creation hands the holder's
 * surface to attachSurface, size changes go to the renderer callback's onResized, and destruction
 * calls detach, so the helper's mReady flag follows the surface.
 */
package com.selbelor.render.ui;

import android.util.Log;
import android.view.SurfaceHolder;

import logging.core.Logger;

public final class HolderSurfaceCallback implements SurfaceHolder.Callback {
   final WallpaperUiHelper helper;
   final SurfaceHolder surfaceHolder;

   public HolderSurfaceCallback(WallpaperUiHelper helper, SurfaceHolder surfaceHolder) {
      this.helper = helper;
      this.surfaceHolder = surfaceHolder;
   }

   @Override
   public final void surfaceChanged(SurfaceHolder holder, int format, int newWidth, int newHeight) {
      Log.d("WallpaperUiHelper", "surfaceChanged(" + newWidth + ", " + newHeight + ")");
      Logger.log("surfaceChanged: %d", Integer.valueOf(holder.hashCode()));
      // helper.mCallback must already be set, since every event here goes through it.
      this.helper.mCallback.onResized(newWidth, newHeight);
   }

   @Override
   public final void surfaceCreated(SurfaceHolder holder) {
      Log.d("WallpaperUiHelper", "surfaceCreated()");
      Logger.log("surfaceCreated: %d", Integer.valueOf(this.surfaceHolder.hashCode()));
      // Uses the holder given at construction rather than the argument, so this callback only fits
      // when it is registered on that same holder.
      this.helper.attachSurface(this.surfaceHolder.getSurface());
   }

   @Override
   public final void surfaceDestroyed(SurfaceHolder holder) {
      Log.d("WallpaperUiHelper", "surfaceDestroyed()");
      Logger.log("surfaceDestroyed: %d", Integer.valueOf(this.surfaceHolder.hashCode()));
      this.helper.detach();
   }
}
