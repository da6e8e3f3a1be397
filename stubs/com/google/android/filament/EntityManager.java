// Stand-in for com.google.android.filament.EntityManager (filament-android): hands out entity ids.
// mNativeObject and nCreate, private in Filament, are reachable here because the callers inline
// create().
package com.google.android.filament;

public class EntityManager {
    public long mNativeObject;

    static final class State {
        int last;
    }

    private static final EntityManager sEntityManager = new EntityManager(NativeHandles.put(new State()));

    private EntityManager(long nativeEntityManager) {
        mNativeObject = nativeEntityManager;
    }

    public static EntityManager get() {
        return sEntityManager;
    }

    /** An id is never handed out again, so there is nothing to free. */
    public void destroy(int entity) {
        NativeHandles.require(mNativeObject, State.class);
    }

    public static int nCreate(long nativeEntityManager) {
        return ++NativeHandles.require(nativeEntityManager, State.class).last;
    }
}
