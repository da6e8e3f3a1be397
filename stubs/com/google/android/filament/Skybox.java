// Stand-in for com.google.android.filament.Skybox (filament-android): the colour that fills the
// pixels no renderable covers. The fields and n* methods, private in Filament, are reachable here
// because the callers inline Skybox.Builder.
package com.google.android.filament;

public class Skybox {
    public long mNativeObject;

    static final class State {
        final float[] color = {0, 0, 0, 1};
    }

    public Skybox(long nativeSkybox) {
        mNativeObject = nativeSkybox;
    }

    public static class Builder {
        public final long mNativeBuilder;

        public Builder() {
            mNativeBuilder = nCreateBuilder();
        }

    }

    public long getNativeObject() {
        if (mNativeObject == 0) {
            throw new IllegalStateException("Calling method on destroyed Skybox");
        }
        return mNativeObject;
    }

    public static long nCreateBuilder() {
        return NativeHandles.put(new State());
    }

    public static void nBuilderColor(long nativeBuilder, float r, float g, float b, float a) {
        float[] color = NativeHandles.require(nativeBuilder, State.class).color;
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }

    public static long nBuilderBuild(long nativeBuilder, long nativeEngine) {
        State built = new State();
        System.arraycopy(NativeHandles.require(nativeBuilder, State.class).color, 0, built.color, 0, 4);
        return Engine.own(nativeEngine, built);
    }
}
