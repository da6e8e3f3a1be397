// Stand-in for com.google.android.filament.Scene (filament-android): the entities to render. mNativeObject, mSkybox and nSetSkybox, private in Filament, are reachable here
// because the callers inline Scene.setSkybox.
package com.google.android.filament;

import java.util.LinkedHashSet;
import java.util.Set;

public class Scene {
    public long mNativeObject;
    public Skybox mSkybox;

    static final class State {
        final long engine;
        final Set<Integer> entities = new LinkedHashSet<>();

        State(long engine) {
            this.engine = engine;
        }
    }

    public Scene(long nativeScene) {
        mNativeObject = nativeScene;
    }

    public void addEntity(int entity) {
        state().entities.add(entity);
    }

    public void removeEntity(int entity) {
        state().entities.remove(entity);
    }

    /** The scene's entities that have a renderable component. */
    public int getRenderableCount() {
        State state = state();
        Engine.State engine = Engine.state(state.engine);
        int count = 0;
        for (Integer entity : state.entities) {
            if (engine.renderables.containsKey(entity)) {
                count++;
            }
        }
        return count;
    }

    public long getNativeObject() {
        if (mNativeObject == 0) {
            throw new IllegalStateException("Calling method on destroyed Scene");
        }
        return mNativeObject;
    }

    private State state() {
        return NativeHandles.require(getNativeObject(), State.class);
    }

    /** The skybox is not kept: nothing is drawn. */
    public static void nSetSkybox(long nativeScene, long nativeSkybox) {
        NativeHandles.require(nativeScene, State.class);
    }
}
