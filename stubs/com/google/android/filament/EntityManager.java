// Stand-in for com.google.android.filament.EntityManager (filament-android): hands out entity ids.
// mNativeObject and nCreate, private in Filament, are reachable here because the callers inline
// create().
package com.google.android.filament;

import java.util.HashSet;
import java.util.Set;

public class EntityManager {
    public long mNativeObject;

    static final class State {
        int last;
        final Set<Integer> alive = new HashSet<>();
    }

    private static final EntityManager sEntityManager = new EntityManager(NativeHandles.put(new State()));

    private EntityManager(long nativeEntityManager) {
        mNativeObject = nativeEntityManager;
    }

    public static EntityManager get() {
        return sEntityManager;
    }

    public void destroy(int entity) {
        NativeHandles.require(mNativeObject, State.class).alive.remove(entity);
    }

    public static int nCreate(long nativeEntityManager) {
        State state = NativeHandles.require(nativeEntityManager, State.class);
        int entity = ++state.last;
        state.alive.add(entity);
        return entity;
    }
}
