// Stand-in for com.google.android.filament.Texture (filament-android): a 2D texture whose level-0
// pixels (ARGB, as TextureHelper.setBitmap uploads them) are kept as state.
package com.google.android.filament;

public class Texture {
    public long mNativeObject;

    public enum Sampler {
        SAMPLER_2D
    }

    public enum InternalFormat {
        RGBA8, SRGB8_A8
    }

    static final class State {
        final int width;
        final int height;
        final int levels;
        int[] pixels;

        State(int width, int height, int levels) {
            this.width = width;
            this.height = height;
            this.levels = levels;
        }
    }

    private Texture(long nativeTexture) {
        mNativeObject = nativeTexture;
    }

    public static class Builder {
        private int mWidth = 1;
        private int mHeight = 1;
        private int mLevels = 1;

        public Builder() {
        }

        public Builder width(int width) {
            mWidth = width;
            return this;
        }

        public Builder height(int height) {
            mHeight = height;
            return this;
        }

        /** 0xff asks for the whole mip chain; more levels than the size allows are dropped. */
        public Builder levels(int levels) {
            mLevels = levels;
            return this;
        }

        /** Not kept: every texture here is a 2D ARGB image. */
        public Builder sampler(Sampler target) {
            return this;
        }

        /** Not kept: every texture here is a 2D ARGB image. */
        public Builder format(InternalFormat format) {
            return this;
        }

        public Texture build(Engine engine) {
            if (mWidth <= 0 || mHeight <= 0) {
                throw new IllegalStateException("Couldn't create Texture");
            }
            int maxLevels = 32 - Integer.numberOfLeadingZeros(Math.max(mWidth, mHeight));
            int levels = Math.max(1, Math.min(mLevels, maxLevels));
            long nativeTexture = Engine.own(engine.getNativeObject(), new State(mWidth, mHeight, levels));
            if (nativeTexture == 0) {
                throw new IllegalStateException("Couldn't create Texture");
            }
            return new Texture(nativeTexture);
        }
    }

    public int getWidth(int level) {
        return Math.max(1, state().width >> level);
    }

    public int getHeight(int level) {
        return Math.max(1, state().height >> level);
    }

    /** Level 0 must have been set; the levels built from it are not kept. */
    public void generateMipmaps(Engine engine) {
        engine.getNativeObject();
        if (state().pixels == null) {
            throw new IllegalStateException("generateMipmaps: level 0 has no image");
        }
    }

    /** The level-0 pixels as ARGB ints, row by row from the top, or null before an upload. */
    public int[] getPixels() {
        int[] pixels = state().pixels;
        return pixels == null ? null : pixels.clone();
    }

    public long getNativeObject() {
        if (mNativeObject == 0) {
            throw new IllegalStateException("Calling method on destroyed Texture");
        }
        return mNativeObject;
    }

    private State state() {
        return NativeHandles.require(getNativeObject(), State.class);
    }

    /**
     * The upload of TextureHelper.setBitmap: a width x height block of ARGB pixels at level. Only
     * level 0 is kept; the block must cover the level.
     */
    public static void nSetPixels(long nativeTexture, long nativeEngine, int level, int width, int height, int[] argb) {
        NativeHandles.require(nativeEngine, Engine.State.class);
        State state = NativeHandles.require(nativeTexture, State.class);
        if (level < 0 || level >= state.levels) {
            throw new IllegalArgumentException("level " + level + " out of " + state.levels);
        }
        int levelWidth = Math.max(1, state.width >> level);
        int levelHeight = Math.max(1, state.height >> level);
        if (width != levelWidth || height != levelHeight || argb.length < width * height) {
            throw new IllegalArgumentException("image " + width + "x" + height + " does not match level "
                    + level + " (" + levelWidth + "x" + levelHeight + ")");
        }
        if (level == 0) {
            state.pixels = argb.clone();
        }
    }
}
