// Stand-in for com.google.android.filament.Engine (filament-android). The engine's natives keep
// the objects it creates as Java state (see NativeHandles): renderer, scenes, views, cameras, swap
// chains, buffers, materials, textures and the renderable components of entities. Nothing is drawn. The n* methods and mNativeObject, private in Filament, are reachable here
// because the callers inline them.
package com.google.android.filament;

import android.view.Surface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Engine {
    public long mNativeObject;
    private final RenderableManager mRenderableManager;

    /** The engine's state: the handles it owns and its entities' components. */
    static final class State {
        final Set<Long> objects = new HashSet<>();
        final Map<Integer, RenderableManager.Component> renderables = new HashMap<>();
    }

    private Engine(long nativeEngine) {
        mNativeObject = nativeEngine;
        mRenderableManager = new RenderableManager(nativeEngine);
    }

    public static Engine create() {
        long nativeEngine = nCreateEngine();
        if (nativeEngine == 0) {
            throw new IllegalStateException("Couldn't create Engine");
        }
        return new Engine(nativeEngine);
    }

    public boolean isValid() {
        return mNativeObject != 0;
    }

    public long getNativeObject() {
        if (mNativeObject == 0) {
            throw new IllegalStateException("Calling method on destroyed Engine");
        }
        return mNativeObject;
    }

    public RenderableManager getRenderableManager() {
        return mRenderableManager;
    }

    /** A swap chain for an android.view.Surface; the flags are not kept. */
    public SwapChain createSwapChain(Object surface, long flags) {
        if (!(surface instanceof Surface)) {
            throw new IllegalArgumentException("Invalid surface " + surface);
        }
        long nativeSwapChain = own(getNativeObject(), new SwapChain.State());
        return new SwapChain(nativeSwapChain);
    }

    public void destroySwapChain(SwapChain swapChain) {
        assertDestroy(disown(getNativeObject(), swapChain.getNativeObject(), SwapChain.State.class));
        swapChain.mNativeObject = 0;
    }

    public void destroyMaterial(Material material) {
        assertDestroy(disown(getNativeObject(), material.getNativeObject(), Material.State.class));
        material.mNativeObject = 0;
    }

    public void destroyMaterialInstance(MaterialInstance materialInstance) {
        assertDestroy(disown(getNativeObject(), materialInstance.getNativeObject(), MaterialInstance.State.class));
        materialInstance.mNativeObject = 0;
    }

    public void destroyTexture(Texture texture) {
        assertDestroy(disown(getNativeObject(), texture.getNativeObject(), Texture.State.class));
        texture.mNativeObject = 0;
    }

    /** Drops the entity's renderable component; the entity itself stays until EntityManager.destroy. */
    public void destroyEntity(int entity) {
        NativeHandles.require(getNativeObject(), State.class).renderables.remove(entity);
    }

    public static void assertDestroy(boolean success) {
        if (!success) {
            throw new IllegalStateException("Object couldn't be destroyed (double destroy()?)");
        }
    }

    // ---- the natives ----

    static long nCreateEngine() {
        return NativeHandles.put(new State());
    }

    public static void nDestroyEngine(long nativeEngine) {
        State state = NativeHandles.get(nativeEngine, State.class);
        if (state == null) {
            return;
        }
        for (Long handle : state.objects) {
            NativeHandles.remove(handle, Object.class);
        }
        state.objects.clear();
        state.renderables.clear();
        NativeHandles.remove(nativeEngine, State.class);
    }

    /** Commands run synchronously here, so there is nothing to wait for; the engine must be live. */
    public static void nFlushAndWait(long nativeEngine) {
        NativeHandles.require(nativeEngine, State.class);
    }

    public static long nCreateRenderer(long nativeEngine) {
        return own(nativeEngine, new Renderer.State());
    }

    public static long nCreateScene(long nativeEngine) {
        return own(nativeEngine, new Scene.State(nativeEngine));
    }

    public static long nCreateView(long nativeEngine) {
        return own(nativeEngine, new View.State());
    }

    public static long nCreateCamera(long nativeEngine) {
        return own(nativeEngine, new Camera.State());
    }

    public static boolean nDestroyRenderer(long nativeEngine, long nativeRenderer) {
        return disown(nativeEngine, nativeRenderer, Renderer.State.class);
    }

    public static boolean nDestroyView(long nativeEngine, long nativeView) {
        return disown(nativeEngine, nativeView, View.State.class);
    }

    public static boolean nDestroyScene(long nativeEngine, long nativeScene) {
        return disown(nativeEngine, nativeScene, Scene.State.class);
    }

    public static void nDestroyCamera(long nativeEngine, long nativeCamera) {
        disown(nativeEngine, nativeCamera, Camera.State.class);
    }

    public static boolean nDestroyIndexBuffer(long nativeEngine, long nativeIndexBuffer) {
        return disown(nativeEngine, nativeIndexBuffer, IndexBuffer.State.class);
    }

    public static boolean nDestroyVertexBuffer(long nativeEngine, long nativeVertexBuffer) {
        return disown(nativeEngine, nativeVertexBuffer, VertexBuffer.State.class);
    }

    /** Registers an object created by the engine; 0 when the engine is not live. */
    static long own(long nativeEngine, Object object) {
        State state = NativeHandles.get(nativeEngine, State.class);
        if (state == null) {
            return 0;
        }
        long handle = NativeHandles.put(object);
        state.objects.add(handle);
        return handle;
    }

    /** Frees an object of the engine; false when the engine does not own a live one of that kind. */
    static boolean disown(long nativeEngine, long handle, Class<?> type) {
        State state = NativeHandles.get(nativeEngine, State.class);
        if (state == null || !state.objects.contains(handle) || !NativeHandles.remove(handle, type)) {
            return false;
        }
        state.objects.remove(handle);
        return true;
    }

    static State state(long nativeEngine) {
        return NativeHandles.require(nativeEngine, State.class);
    }
}
