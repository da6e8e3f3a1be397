package com.selbelor.recorder;

import android.content.Context;

/**
 * Creates the 3D viewer the scene screens show: a GltfRecorder with its own SurfaceView, opaque.
 */
public final class ViewerFactory {
    private static final ViewerFactory INSTANCE = new ViewerFactory();

    private ViewerFactory() {
    }

    public static ViewerFactory getInstance() {
        return INSTANCE;
    }

    public Renderer2 createViewer(Context context) {
        return new GltfRecorder(context);
    }
}
