// Stand-in for com.google.android.filament.LightManager (filament-android): light components kept
// on their entities. The Builder's handle and n* methods, private in Filament, are reachable here
// because the callers inline LightManager.Builder.
package com.google.android.filament;

public class LightManager {
    public enum Type {
        SUN,
        DIRECTIONAL,
        POINT,
        FOCUSED_SPOT,
        SPOT
    }

    /** A light as the builder describes it. */
    static final class Light {
        Type type;
        final float[] color = {1, 1, 1};
        float intensity = 100_000.0f;
        final float[] direction = {0, -1, 0};
        boolean castShadows;
    }

    public static class Builder {
        public final long mNativeBuilder;

        public Builder(Type type) {
            Light light = new Light();
            light.type = type;
            mNativeBuilder = NativeHandles.put(light);
        }

        public void build(Engine engine, int entity) {
            if (!nBuilderBuild(mNativeBuilder, engine.getNativeObject(), entity)) {
                throw new IllegalStateException("Couldn't create Light component for entity " + entity + ", see log.");
            }
        }
    }

    public static void nBuilderColor(long nativeBuilder, float r, float g, float b) {
        float[] color = NativeHandles.require(nativeBuilder, Light.class).color;
        color[0] = r;
        color[1] = g;
        color[2] = b;
    }

    public static void nBuilderIntensity(long nativeBuilder, float intensity) {
        NativeHandles.require(nativeBuilder, Light.class).intensity = intensity;
    }

    public static void nBuilderDirection(long nativeBuilder, float x, float y, float z) {
        float[] direction = NativeHandles.require(nativeBuilder, Light.class).direction;
        direction[0] = x;
        direction[1] = y;
        direction[2] = z;
    }

    public static void nBuilderCastShadows(long nativeBuilder, boolean enable) {
        NativeHandles.require(nativeBuilder, Light.class).castShadows = enable;
    }

    /** Gives the entity a copy of the builder's light; false when the engine is gone or the entity is 0. */
    public static boolean nBuilderBuild(long nativeBuilder, long nativeEngine, int entity) {
        Light described = NativeHandles.require(nativeBuilder, Light.class);
        Engine.State engine = NativeHandles.get(nativeEngine, Engine.State.class);
        if (engine == null || entity == 0) {
            return false;
        }
        Light light = new Light();
        light.type = described.type;
        System.arraycopy(described.color, 0, light.color, 0, 3);
        light.intensity = described.intensity;
        System.arraycopy(described.direction, 0, light.direction, 0, 3);
        light.castShadows = described.castShadows;
        engine.lights.put(entity, light);
        return true;
    }
}
