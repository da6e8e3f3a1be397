// Stand-in for com.google.android.filament.Skybox (filament-android): what fills the pixels no
// renderable covers; nothing is drawn, so its colour is not kept. The fields and n* methods,
// private in Filament, are reachable here because the callers inline Skybox.Builder.
package com.google.android.filament;

public class Skybox {
    public long mNativeObject;

    static final class State {
    }

    public Skybox(long nativeSkybox) {
        mNativeObject = nativeSkybox;
    }

    public static class Builder {
        public final long mNativeBuilder;

        public Builder() {
            mNativeBuilder = NativeHandles.put(new State());
        }

    }

    public long getNativeObject() {
        if (mNativeObject == 0) {
            throw new IllegalStateException("Calling method on destroyed Skybox");
        }
        return mNativeObject;
    }

    public static void nBuilderColor(long nativeBuilder, float r, float g, float b, float a) {
        NativeHandles.require(nativeBuilder, State.class);
    }

    public static long nBuilderBuild(long nativeBuilder, long nativeEngine) {
        NativeHandles.require(nativeBuilder, State.class);
        return Engine.own(nativeEngine, new State());
    }
}
