// Stand-in for com.google.android.filament.MaterialInstance (filament-android): a material with
// its parameter values (floats, ints, vectors and textures by name) kept as state.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class MaterialInstance {
    private final Material mMaterial;
    public long mNativeObject;

    public enum FloatElement {
        FLOAT,
        FLOAT2,
        FLOAT3,
        FLOAT4,
        MAT3,
        MAT4
    }

    static final class State {
        final Map<String, Object> parameters = new HashMap<>();
    }

    MaterialInstance(Material material, long nativeMaterialInstance) {
        mMaterial = material;
        mNativeObject = nativeMaterialInstance;
    }

    public Material getMaterial() {
        return mMaterial;
    }

    public void setParameter(String name, float x) {
        state().parameters.put(name, new float[]{x});
    }

    public void setParameter(String name, int x) {
        state().parameters.put(name, new int[]{x});
    }

    /** count elements of type from v, starting at element offset. */
    public void setParameter(String name, FloatElement type, float[] v, int offset, int count) {
        int size = type == FloatElement.MAT4 ? 16 : type == FloatElement.MAT3 ? 9 : type.ordinal() + 1;
        float[] values = new float[size * count];
        System.arraycopy(v, offset * size, values, 0, values.length);
        state().parameters.put(name, values);
    }

    public void setParameter(String name, Texture texture, TextureSampler sampler) {
        texture.getNativeObject();
        state().parameters.put(name, texture);
    }

    /** The value set for name (float[], int[] or Texture), or null. */
    public Object getParameter(String name) {
        return state().parameters.get(name);
    }

    public long getNativeObject() {
        if (mNativeObject == 0) {
            throw new IllegalStateException("Calling method on destroyed MaterialInstance");
        }
        return mNativeObject;
    }

    private State state() {
        return NativeHandles.require(getNativeObject(), State.class);
    }
}
