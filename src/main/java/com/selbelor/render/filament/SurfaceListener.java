/*
 * Receives the encoder's input surface with its size, and a teardown notice.
 */
package com.selbelor.render.filament;

import android.view.Surface;

public interface SurfaceListener {
    void setSurface(Surface surface, int width, int height);

    void destroy();
}
