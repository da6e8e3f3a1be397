// Stand-in for com.google.android.filament.SwapChain (filament-android): the surface frames are
// presented to. Engine.createSwapChain makes it.
package com.google.android.filament;

public class SwapChain {
    public static final long CONFIG_TRANSPARENT = 0x1;
    public static final long CONFIG_READABLE = 0x2;

    public long mNativeObject;

    /** Nothing is presented here, so a swap chain keeps no state beyond its handle. */
    static final class State {
    }

    SwapChain(long nativeSwapChain) {
        mNativeObject = nativeSwapChain;
    }

    public long getNativeObject() {
        if (mNativeObject == 0) {
            throw new IllegalStateException("Calling method on destroyed SwapChain");
        }
        return mNativeObject;
    }
}
