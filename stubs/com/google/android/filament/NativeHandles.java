// Stand-in for the native side of Filament (com.google.android.filament:filament-android, library
// filament-jni): the handles the Java classes pass to their n* methods. Each handle names a plain
// Java object holding that engine object's state; nothing reaches a GPU.
package com.google.android.filament;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;

public final class NativeHandles {
    private static final Map<Long, Object> OBJECTS = new HashMap<>();
    private static long next = 1;

    private NativeHandles() {
    }

    /** A new non-zero handle for state. */
    public static synchronized long put(Object state) {
        long handle = next++;
        OBJECTS.put(handle, state);
        return handle;
    }

    /** The state of a live handle of the given kind, or null for 0, a destroyed handle or another kind. */
    public static synchronized <T> T get(long handle, Class<T> type) {
        Object state = OBJECTS.get(handle);
        return type.isInstance(state) ? type.cast(state) : null;
    }

    /** Frees a live handle of the given kind; false when there was none. */
    public static synchronized boolean remove(long handle, Class<?> type) {
        if (!type.isInstance(OBJECTS.get(handle))) {
            return false;
        }
        OBJECTS.remove(handle);
        return true;
    }

    /** The handle's state, which must be live. */
    static <T> T require(long handle, Class<T> type) {
        T state = get(handle, type);
        if (state == null) {
            throw new IllegalStateException("Invalid " + type.getSimpleName() + " handle " + handle);
        }
        return state;
    }

    /**
     * The bytes of count elements of buffer from its position (count 0: all remaining), in native
     * (little-endian) order, as the JNI side reads a Java NIO buffer. The buffer's position is kept.
     */
    static byte[] bytesOf(Buffer buffer, int count) {
        int elements = count == 0 ? buffer.remaining() : count;
        if (elements > buffer.remaining()) {
            throw new ArrayIndexOutOfBoundsException("count " + elements + " > remaining " + buffer.remaining());
        }
        int start = buffer.position();
        ByteBuffer out;
        if (buffer instanceof ByteBuffer) {
            out = ByteBuffer.allocate(elements);
            ByteBuffer in = ((ByteBuffer) buffer).duplicate();
            in.limit(start + elements);
            out.put(in);
        } else if (buffer instanceof IntBuffer) {
            out = ByteBuffer.allocate(elements * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < elements; i++) {
                out.putInt(((IntBuffer) buffer).get(start + i));
            }
        } else if (buffer instanceof FloatBuffer) {
            out = ByteBuffer.allocate(elements * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < elements; i++) {
                out.putFloat(((FloatBuffer) buffer).get(start + i));
            }
        } else if (buffer instanceof ShortBuffer) {
            out = ByteBuffer.allocate(elements * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < elements; i++) {
                out.putShort(((ShortBuffer) buffer).get(start + i));
            }
        } else {
            throw new IllegalArgumentException("Unsupported buffer " + buffer);
        }
        return out.array();
    }
}
