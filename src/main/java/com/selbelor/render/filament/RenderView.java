package com.selbelor.render.filament;

import android.view.SurfaceView;

import androidx.annotation.Nullable;

import com.google.android.filament.android.b_2;
import com.selbelor.render.ui.WallpaperUiHelper;

/**
 * Holds one of two views, chosen once in the constructor. The other field stays null, and
 * setSurfaceView and setCallback use the same branch.
 */
public final class RenderView {
    public boolean useFilament = false;
    public b_2 filamentView;
    public WallpaperUiHelper wallpaperView;

    public RenderView(boolean useFilament) {
        this.useFilament = useFilament;
        // A true flag creates only wallpaperView; false creates only filamentView.
        if (useFilament) {
            final int mode = b_2.a_2.b;
            wallpaperView = new WallpaperUiHelper((byte) 0);
        } else {
            final int mode = b_2.a_2.b;
            filamentView = new b_2((byte) 0);
        }
    }

    public final void setSurfaceView(SurfaceView surfaceView) {
        if (useFilament) {
            wallpaperView.attach(surfaceView);
        } else {
            filamentView.a(surfaceView);
        }
    }

    public final void setCallback(@Nullable b_2.c renderer) {
        if (useFilament) {
            wallpaperView.renderer = renderer;
        } else {
            filamentView.b = renderer;
        }
    }
}
