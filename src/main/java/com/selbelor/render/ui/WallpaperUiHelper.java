/*
 * Binds one SurfaceView at a time to a Filament renderer callback. attach swaps the tracked target
 * and unhooks the previous holder. attachTo then sets z-order, pixel format and an optional fixed
 * size before registering a holder callback, which reports surface creation, resizing and
 * destruction onward. mReady is true between attachSurface and detach.
 */
package com.selbelor.render.ui;

import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class WallpaperUiHelper {
   /**
    * Must be assigned before attachTo or any surface event, because attachSurface, detach and the
    * resize path all call it with no null check.
    */
   public com.google.android.filament.android.UiHelper.RendererCallback mCallback;
   public Object mAttached;
   public boolean mOpaque;
   private boolean mMediaOverlay;
   private SurfaceHolder mSurfaceHolder;
   private SurfaceHolder.Callback mSurfaceCallback;
   /**
    * width and height start at 0, and the holder gets a fixed size only when both are positive.
    */
   public int height;
   public RenderTarget mRenderTarget;
   public boolean mReady;
   public int width;

   public WallpaperUiHelper() {
      this((byte)0);
      com.google.android.filament.android.UiHelper.ContextErrorPolicy mode = com.google.android.filament.android.UiHelper.ContextErrorPolicy.CHECK;
   }

   /**
    * Opaque by default, so an unchanged helper leaves the view beneath the window with an OPAQUE
    * format.
    */
   public WallpaperUiHelper(byte marker) {
      this.mOpaque = true;
      this.mMediaOverlay = false;
   }

   void attachSurface(Surface surface) {
      this.mCallback.onNativeWindowChanged(surface);
      this.mReady = true;
   }

   public final void detach() {
      this.mCallback.onDetachedFromSurface();
      this.mReady = false;
   }

   public final void attachTo(SurfaceView view) {
      // Does nothing when the view is already the attached target.
      if(this.attach((Object)view)) {
         boolean onTop;
         // A non-opaque helper stacks the view on top and uses the TRANSLUCENT format; an opaque
         // one stays beneath with OPAQUE.
         if(this.mOpaque) {
            onTop = false;
         } else {
            onTop = true;
         }

         if(this.mMediaOverlay) {
            view.setZOrderMediaOverlay(onTop);
         } else {
            view.setZOrderOnTop(onTop);
         }

         int format;
         if(this.mOpaque) {
            format = PixelFormat.OPAQUE;
         } else {
            format = PixelFormat.TRANSLUCENT;
         }

         SurfaceHolder viewHolder = view.getHolder();
         viewHolder.setFormat(format);
         WallpaperUiHelper.SurfaceViewTarget target = new WallpaperUiHelper.SurfaceViewTarget(view);
         this.mRenderTarget = target;
         SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
            @Override
            public final void surfaceChanged(SurfaceHolder changedHolder, int changedFormat, int newWidth, int newHeight) {
               StringBuilder message = (new StringBuilder("surfaceChanged(")).append(newWidth).append(", ").append(newHeight).append(")");
               String text = message.toString();
               Log.d("WallpaperUiHelper", text);
               WallpaperUiHelper.this.mCallback.onResized(newWidth, newHeight);
            }

            @Override
            public final void surfaceCreated(SurfaceHolder createdHolder) {
               Log.d("WallpaperUiHelper", "surfaceCreated()");
               WallpaperUiHelper.this.attachSurface(createdHolder.getSurface());
            }

            @Override
            public final void surfaceDestroyed(SurfaceHolder destroyedHolder) {
               Log.d("WallpaperUiHelper", "surfaceDestroyed()");
               WallpaperUiHelper.this.detach();
            }
         };
         SurfaceHolder holder = view.getHolder();
         holder.addCallback(callback);
         this.mSurfaceHolder = holder;
         this.mSurfaceCallback = callback;
         int fixedWidth = this.width;
         if(fixedWidth > 0) {
            int fixedHeight = this.height;
            if(fixedHeight > 0) {
               holder.setFixedSize(fixedWidth, fixedHeight);
            }
         }

         // A callback added after the surface already exists gets no creation event from the
         // holder, so a valid surface is reported at once, which attaches it and publishes its
         // current size.
         Surface surface = holder.getSurface();
         if(surface != null && surface.isValid()) {
            callback.surfaceCreated(holder);
            // The pixel format chosen above goes in as the format argument, which the anonymous
            // callback ignores.
            callback.surfaceChanged(holder, format, holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height());
         }
      }

   }

   /**
    * Records target as the attached object. A different previous target is first detached, which
    * notifies the renderer, and its holder callback is removed so the old view stops driving this
    * helper. Returns false only for the same target.
    */
   public final boolean attach(Object target) {
      Object current = this.mAttached;
      if(current != null) {
         if(current == target) {
            return false;
         }

         this.detach();
         if(this.mSurfaceCallback != null) {
            this.mSurfaceHolder.removeCallback(this.mSurfaceCallback);
            this.mSurfaceHolder = null;
            this.mSurfaceCallback = null;
         }
      }

      this.mAttached = target;
      return true;
   }

   public interface RenderTarget {
   }

   public static final class HolderTarget implements WallpaperUiHelper.RenderTarget {
      private SurfaceHolder mSurfaceHolder;

      public HolderTarget(SurfaceHolder surfaceHolder) {
         this.mSurfaceHolder = surfaceHolder;
      }
   }

   static final class SurfaceViewTarget implements WallpaperUiHelper.RenderTarget {
      private SurfaceView mSurfaceView;

      SurfaceViewTarget(SurfaceView surfaceView) {
         this.mSurfaceView = surfaceView;
      }
   }
}
