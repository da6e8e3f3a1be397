// Stand-in for com.google.android.filament.View (filament-android): a scene seen through a camera
// in a viewport. The fields and n* methods, private in Filament, are reachable here because the
// callers inline setScene, setCamera and setViewport.
package com.google.android.filament;

public class View {
    public long mNativeObject;
    public Scene mScene;
    public Camera mCamera;
    public Viewport mViewport = new Viewport(0, 0, 0, 0);

    static final class State {
        long scene;
        long camera;
        final int[] viewport = new int[4];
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
        NativeHandles.require(nativeView, State.class).scene = nativeScene;
    }

    public static void nSetCamera(long nativeView, long nativeCamera) {
        NativeHandles.require(nativeView, State.class).camera = nativeCamera;
    }

    public static void nSetViewport(long nativeView, int left, int bottom, int width, int height) {
        int[] viewport = NativeHandles.require(nativeView, State.class).viewport;
        viewport[0] = left;
        viewport[1] = bottom;
        viewport[2] = width;
        viewport[3] = height;
    }
}
