// Stand-in for com.google.android.filament.SwapChain (filament-android): the surface frames are
// presented to. Engine.createSwapChain makes it.
package com.google.android.filament;

public class SwapChain {
    public static final long CONFIG_DEFAULT = 0x0;
    public static final long CONFIG_TRANSPARENT = 0x1;
    public static final long CONFIG_READABLE = 0x2;

    public long mNativeObject;
    private final Object mSurface;

    static final class State {
        final Object surface;
        final long flags;

        State(Object surface, long flags) {
            this.surface = surface;
            this.flags = flags;
        }
    }

    SwapChain(long nativeSwapChain, Object surface) {
        mNativeObject = nativeSwapChain;
        mSurface = surface;
    }

    public long getNativeObject() {
        if (mNativeObject == 0) {
            throw new IllegalStateException("Calling method on destroyed SwapChain");
        }
        return mNativeObject;
    }
}
