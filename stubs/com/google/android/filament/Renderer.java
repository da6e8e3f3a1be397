// Stand-in for com.google.android.filament.Renderer (filament-android). A frame is begun on a
// swap chain, views are rendered into it and it is ended; the stand-in keeps what each frame held
// (the view, its camera and the renderable entities of its scene) instead of drawing it.
package com.google.android.filament;

import java.util.ArrayList;
import java.util.List;

public class Renderer {
    private final Engine mEngine;
    public long mNativeObject;
    private DisplayInfo mDisplayInfo;

    public static class DisplayInfo {
        public float refreshRate = 60.0f;
    }

    static final class State {
        final long engine;
        long swapChain;
        boolean inFrame;
        long frameCount;
        long frameTimeNanos;
        /** The renderables of the last rendered view's scene, and how many copies went to other swap chains. */
        final List<Integer> lastRendered = new ArrayList<>();
        int copies;

        State(long engine) {
            this.engine = engine;
        }
    }

    public Renderer(Engine engine, long nativeRenderer) {
        mEngine = engine;
        mNativeObject = nativeRenderer;
    }

    public void setDisplayInfo(DisplayInfo info) {
        mDisplayInfo = info;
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
        state.swapChain = nativeSwapChain;
        state.frameTimeNanos = frameTimeNanos;
        return true;
    }

    /** Renders the view's scene as its camera sees it: keeps the renderable entities the frame holds. */
    public static void nRender(long nativeRenderer, long nativeView) {
        State state = NativeHandles.require(nativeRenderer, State.class);
        if (!state.inFrame) {
            throw new IllegalStateException("render() called outside beginFrame/endFrame");
        }
        View.State view = NativeHandles.require(nativeView, View.State.class);
        state.lastRendered.clear();
        Scene.State scene = NativeHandles.get(view.scene, Scene.State.class);
        if (scene != null && NativeHandles.get(view.camera, Camera.State.class) != null) {
            Engine.State engine = Engine.state(state.engine);
            for (Integer entity : scene.entities) {
                if (engine.renderables.containsKey(entity)) {
                    state.lastRendered.add(entity);
                }
            }
        }
    }

    public static void nCopyFrame(long nativeRenderer, long nativeDstSwapChain,
                                  int dstLeft, int dstBottom, int dstWidth, int dstHeight,
                                  int srcLeft, int srcBottom, int srcWidth, int srcHeight, int flags) {
        State state = NativeHandles.require(nativeRenderer, State.class);
        if (!state.inFrame) {
            throw new IllegalStateException("copyFrame() called outside beginFrame/endFrame");
        }
        NativeHandles.require(nativeDstSwapChain, SwapChain.State.class);
        state.copies++;
    }

    public static void nEndFrame(long nativeRenderer) {
        State state = NativeHandles.require(nativeRenderer, State.class);
        if (!state.inFrame) {
            throw new IllegalStateException("endFrame() called without beginFrame");
        }
        state.inFrame = false;
        state.frameCount++;
    }
}
