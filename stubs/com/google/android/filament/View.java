// Stand-in for com.google.android.filament.View (filament-android): a scene seen through a camera
// in a viewport. Nothing is drawn, so the natives keep none of them. The fields and n* methods,
// private in Filament, are reachable here because the callers inline setScene, setCamera and
// setViewport.
package com.google.android.filament;

public class View {
    public long mNativeObject;
    public Scene mScene;
    public Camera mCamera;
    public Viewport mViewport = new Viewport(0, 0, 0, 0);

    static final class State {
    }

    public View(long nativeView) {
        mNativeObject = nativeView;
    }

    public long getNativeObject() {
        if (mNativeObject == 0) {
            throw new IllegalStateException("Calling method on destroyed View");
        }
        return mNativeObject;
    }

    public static void nSetScene(long nativeView, long nativeScene) {
        NativeHandles.require(nativeView, State.class);
    }

    public static void nSetCamera(long nativeView, long nativeCamera) {
        NativeHandles.require(nativeView, State.class);
    }

    public static void nSetViewport(long nativeView, int left, int bottom, int width, int height) {
        NativeHandles.require(nativeView, State.class);
    }
}
