// Part of the Robolectric stand-in for the app's native library mesh_generator: the table of native
// objects behind the long handles the Java wrappers hold (0 is never handed out).
package com.selbelor.meshgeneratorlib.shadows;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class NativeObjects {

    private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    private NativeObjects() {
    }

    static long put(Object object) {
        long handle = NEXT.getAndIncrement();
        OBJECTS.put(handle, object);
        return handle;
    }

    /** The object behind handle, or null when the handle is 0, released or of another kind. */
    static <T> T get(long handle, Class<T> type) {
        Object object = OBJECTS.get(handle);
        return type.isInstance(object) ? type.cast(object) : null;
    }

    static Object remove(long handle) {
        return OBJECTS.remove(handle);
    }
}
