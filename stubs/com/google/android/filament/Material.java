// Stand-in for com.google.android.filament.Material (filament-android). Its payload is the
// placeholder .filamat of src/main/assets/materials: "key=value" lines giving the material's
// name, blending and culling modes and depth/colour flags, in place of matc's compiled package.
// The n* methods, private in Filament, are reachable here because the callers inline them.
package com.google.android.filament;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.util.Properties;

/**
 * Parses the payload into a State owned by the engine; the getters and n* queries read it back
 * through the handle, and build throws when the name line is missing or a mode is unknown.
 */
public class Material {
    public long mNativeObject;

    /**
     * Two of Filament's blending modes are present; a payload naming another, such as MASKED,
     * fails build here, where Filament accepts it.
     */
    public enum BlendingMode {
        OPAQUE,
        TRANSPARENT
    }

    /**
     * FRONT and FRONT_AND_BACK are absent, unlike Filament, so such a payload fails build.
     */
    public enum CullingMode {
        NONE,
        BACK
    }

    static final class State {
        final long engine;
        final String name;
        final BlendingMode blending;
        final CullingMode culling;
        final boolean depthCulling;
        final boolean depthWrite;
        final boolean colorWrite;

        State(long engine, Properties p) {
            this.engine = engine;
            this.name = p.getProperty("name");
            this.blending = BlendingMode.valueOf(p.getProperty("blending", "OPAQUE"));
            this.culling = CullingMode.valueOf(p.getProperty("culling", "BACK"));
            this.depthCulling = Boolean.parseBoolean(p.getProperty("depthCulling", "true"));
            this.depthWrite = Boolean.parseBoolean(p.getProperty("depthWrite", "true"));
            this.colorWrite = Boolean.parseBoolean(p.getProperty("colorWrite", "true"));
        }
    }

    private Material(long nativeMaterial) {
        mNativeObject = nativeMaterial;
    }

    public static class Builder {
        private Buffer mBuffer;
        private int mSize;

        public Builder() {
        }

        public Builder payload(Buffer buffer, int size) {
            mBuffer = buffer;
            mSize = size;
            return this;
        }

        /** Throws when the payload is missing or is not a material package this stand-in reads. */
        public Material build(Engine engine) {
            long nativeEngine = engine.getNativeObject();
            Properties properties = mBuffer == null ? null : parse(NativeHandles.bytesOf(mBuffer, mSize));
            long nativeMaterial = 0;
            if (properties != null && properties.getProperty("name") != null) {
                try {
                    nativeMaterial = Engine.own(nativeEngine, new State(nativeEngine, properties));
                } catch (IllegalArgumentException badMode) {
                    nativeMaterial = 0;
                }
            }
            if (nativeMaterial == 0) {
                throw new IllegalStateException("Couldn't create Material");
            }
            return new Material(nativeMaterial);
        }

        private static Properties parse(byte[] payload) {
            Properties properties = new Properties();
            try {
                properties.load(new ByteArrayInputStream(payload));
            } catch (IOException | IllegalArgumentException e) {
                return null;
            }
            return properties;
        }
    }

    public MaterialInstance createInstance() {
        State state = state();
        long nativeInstance = Engine.own(state.engine, new MaterialInstance.State());
        if (nativeInstance == 0) {
            throw new IllegalStateException("Couldn't create MaterialInstance");
        }
        return new MaterialInstance(this, nativeInstance);
    }

    public String getName() {
        return state().name;
    }

    public BlendingMode getBlendingMode() {
        return state().blending;
    }

    public CullingMode getCullingMode() {
        return state().culling;
    }

    public long getNativeObject() {
        if (mNativeObject == 0) {
            throw new IllegalStateException("Calling method on destroyed Material");
        }
        return mNativeObject;
    }

    private State state() {
        return NativeHandles.require(getNativeObject(), State.class);
    }

    public static boolean nIsDepthCullingEnabled(long nativeMaterial) {
        return NativeHandles.require(nativeMaterial, State.class).depthCulling;
    }

    public static boolean nIsDepthWriteEnabled(long nativeMaterial) {
        return NativeHandles.require(nativeMaterial, State.class).depthWrite;
    }

    public static boolean nIsColorWriteEnabled(long nativeMaterial) {
        return NativeHandles.require(nativeMaterial, State.class).colorWrite;
    }
}
