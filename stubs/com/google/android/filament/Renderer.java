// Stand-in for com.google.android.filament.Renderer (filament-android). A frame is begun on a
// swap chain, views are rendered into it and it is ended; nothing is drawn and nothing of the
// frame is kept.
package com.google.android.filament;

public class Renderer {
    public long mNativeObject;

    static final class State {
        boolean inFrame;
    }

    public Renderer(Engine engine, long nativeRenderer) {
        mNativeObject = nativeRenderer;
    }

    public long getNativeObject() {
        if (mNativeObject == 0) {
            throw new IllegalStateException("Calling method on destroyed Renderer");
        }
        return mNativeObject;
    }

    // ---- the natives ----

    /** False (skip the frame) when the swap chain is gone or a frame is already open. */
    public static boolean nBeginFrame(long nativeRenderer, long nativeSwapChain, long frameTimeNanos) {
        State state = NativeHandles.require(nativeRenderer, State.class);
        if (state.inFrame || NativeHandles.get(nativeSwapChain, SwapChain.State.class) == null) {
            return false;
        }
        state.inFrame = true;
        return true;
    }

    public static void nRender(long nativeRenderer, long nativeView) {
        State state = NativeHandles.require(nativeRenderer, State.class);
        if (!state.inFrame) {
            throw new IllegalStateException("render() called outside beginFrame/endFrame");
        }
        NativeHandles.require(nativeView, View.State.class);
    }

    public static void nCopyFrame(long nativeRenderer, long nativeDstSwapChain,
                                  int dstLeft, int dstBottom, int dstWidth, int dstHeight,
                                  int srcLeft, int srcBottom, int srcWidth, int srcHeight, int flags) {
        State state = NativeHandles.require(nativeRenderer, State.class);
        if (!state.inFrame) {
            throw new IllegalStateException("copyFrame() called outside beginFrame/endFrame");
        }
        NativeHandles.require(nativeDstSwapChain, SwapChain.State.class);
    }

    public static void nEndFrame(long nativeRenderer) {
        State state = NativeHandles.require(nativeRenderer, State.class);
        if (!state.inFrame) {
            throw new IllegalStateException("endFrame() called without beginFrame");
        }
        state.inFrame = false;
    }
}
