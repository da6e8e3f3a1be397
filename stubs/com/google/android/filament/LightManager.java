// Stand-in for com.google.android.filament.LightManager (filament-android): light components of
// entities. Nothing is lit here, so a light's settings are not kept. The Builder's handle and n*
// methods, private in Filament, are reachable here because the callers inline LightManager.Builder.
package com.google.android.filament;

public class LightManager {
    public enum Type {
        DIRECTIONAL
    }

    /** A light as the builder describes it. */
    static final class Light {
    }

    public static class Builder {
        public final long mNativeBuilder;

        public Builder(Type type) {
            mNativeBuilder = NativeHandles.put(new Light());
        }

        public void build(Engine engine, int entity) {
            if (!nBuilderBuild(mNativeBuilder, engine.getNativeObject(), entity)) {
                throw new IllegalStateException("Couldn't create Light component for entity " + entity + ", see log.");
            }
        }
    }

    public static void nBuilderColor(long nativeBuilder, float r, float g, float b) {
        NativeHandles.require(nativeBuilder, Light.class);
    }

    public static void nBuilderIntensity(long nativeBuilder, float intensity) {
        NativeHandles.require(nativeBuilder, Light.class);
    }

    public static void nBuilderDirection(long nativeBuilder, float x, float y, float z) {
        NativeHandles.require(nativeBuilder, Light.class);
    }

    public static void nBuilderCastShadows(long nativeBuilder, boolean enable) {
        NativeHandles.require(nativeBuilder, Light.class);
    }

    /** False when the engine is gone or the entity is 0. */
    public static boolean nBuilderBuild(long nativeBuilder, long nativeEngine, int entity) {
        NativeHandles.require(nativeBuilder, Light.class);
        return NativeHandles.get(nativeEngine, Engine.State.class) != null && entity != 0;
    }
}
