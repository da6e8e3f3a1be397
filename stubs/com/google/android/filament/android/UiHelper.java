// Stand-in for com.google.android.filament.android.UiHelper (filament-android): ties a
// SurfaceView's surface events to a RendererCallback, as Filament's helper does. Its fields and
// destroySwapChain, private in Filament, are reachable here because the callers inline them.
package com.google.android.filament.android;

import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class UiHelper {
    public Object mNativeWindow;
    public RendererCallback mRenderCallback;
    public boolean mHasSwapChain;
    public RenderSurface mRenderSurface;

    public enum ContextErrorPolicy {
        CHECK,
        DONT_CHECK
    }

    public interface RendererCallback {
        void onNativeWindowChanged(Surface surface);

        void onDetachedFromSurface();

        void onResized(int width, int height);
    }

    /** What the helper is attached to. */
    public interface RenderSurface {
        void detach();
    }

    /** Attached to a SurfaceView, there is nothing to undo on detach. */
    private static class SurfaceViewHandler implements RenderSurface {
        @Override
        public void detach() {
        }
    }

    public UiHelper() {
        this(ContextErrorPolicy.CHECK);
    }

    public UiHelper(ContextErrorPolicy policy) {
    }

    public void detach() {
        destroySwapChain();
        mNativeWindow = null;
        mRenderSurface = null;
    }

    /**
     * Listens to the view's surface, which is opaque; a surface that already exists is reported at
     * once, as a newly added callback is not told of it.
     */
    public void attachTo(SurfaceView view) {
        if (attach(view)) {
            view.setZOrderOnTop(false);
            int format = PixelFormat.OPAQUE;
            view.getHolder().setFormat(format);
            mRenderSurface = new SurfaceViewHandler();

            final SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    createSwapChain(holder.getSurface());
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    mRenderCallback.onResized(width, height);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    destroySwapChain();
                }
            };

            SurfaceHolder holder = view.getHolder();
            holder.addCallback(callback);

            Surface surface = holder.getSurface();
            if (surface != null && surface.isValid()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, format,
                        holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height());
            }
        }
    }

    private boolean attach(Object nativeWindow) {
        if (mNativeWindow != null) {
            if (mNativeWindow == nativeWindow) {
                return false;
            }
            destroySwapChain();
        }
        mNativeWindow = nativeWindow;
        return true;
    }

    private void createSwapChain(Surface surface) {
        mRenderCallback.onNativeWindowChanged(surface);
        mHasSwapChain = true;
    }

    public void destroySwapChain() {
        if (mRenderSurface != null) {
            mRenderSurface.detach();
        }
        mRenderCallback.onDetachedFromSurface();
        mHasSwapChain = false;
    }
}
