/*
 * Holds one of two surface helpers, picked by the constructor flag, and forwards attach and
 * callback calls to it. Only the chosen helper is created, so the other field stays null. When the
 * flag is true the WallpaperUiHelper is used; otherwise it is Filament's UiHelper with the
 * DONT_CHECK context policy.
 */
package com.selbelor.render.filament;

import android.view.SurfaceView;

import androidx.annotation.Nullable;

import com.google.android.filament.android.UiHelper;
import com.selbelor.render.ui.WallpaperUiHelper;

public final class RenderView {
    public boolean useFilament = false;
    public UiHelper filamentView;
    public WallpaperUiHelper wallpaperView;

    public RenderView(boolean useFilament) {
        this.useFilament = useFilament;
        if (useFilament) {
            final UiHelper.ContextErrorPolicy mode = UiHelper.ContextErrorPolicy.DONT_CHECK;
            wallpaperView = new WallpaperUiHelper((byte) 0);
        } else {
            final UiHelper.ContextErrorPolicy mode = UiHelper.ContextErrorPolicy.DONT_CHECK;
            filamentView = new UiHelper(mode);
        }
    }

    public final void setSurfaceView(SurfaceView surfaceView) {
        if (useFilament) {
            wallpaperView.attachTo(surfaceView);
        } else {
            filamentView.attachTo(surfaceView);
        }
    }

    /**
     * Writes the callback field of the active helper directly; passing null clears it.
     */
    public final void setCallback(@Nullable UiHelper.RendererCallback renderer) {
        if (useFilament) {
            wallpaperView.mCallback = renderer;
        } else {
            filamentView.mRenderCallback = renderer;
        }
    }
}
