// Stand-in for com.google.android.filament.IndexBuffer (filament-android): the triangle indices of
// a renderable, their count and type; index data is checked to fit and not kept. mNativeObject,
// private in Filament, is reachable here because the callers inline its destruction.
package com.google.android.filament;

import java.nio.Buffer;

public class IndexBuffer {
    public long mNativeObject;

    static final class State {
        final int indexCount;
        final Builder.IndexType type;

        State(int indexCount, Builder.IndexType type) {
            this.indexCount = indexCount;
            this.type = type;
        }
    }

    private IndexBuffer(long nativeIndexBuffer) {
        mNativeObject = nativeIndexBuffer;
    }

    public static class Builder {
        public enum IndexType {
            USHORT,
            UINT
        }

        private int mIndexCount;
        private IndexType mType = IndexType.UINT;

        public Builder() {
        }

        public Builder indexCount(int indexCount) {
            mIndexCount = indexCount;
            return this;
        }

        public Builder bufferType(IndexType indexType) {
            mType = indexType;
            return this;
        }

        public IndexBuffer build(Engine engine) {
            long nativeIndexBuffer = Engine.own(engine.getNativeObject(), new State(mIndexCount, mType));
            if (nativeIndexBuffer == 0) {
                throw new IllegalStateException("Couldn't create IndexBuffer");
            }
            return new IndexBuffer(nativeIndexBuffer);
        }
    }

    public int getIndexCount() {
        return state().indexCount;
    }

    /**
     * Takes count elements of buffer (0: all remaining) as the index data at destOffsetInBytes, as
     * 16- or 32-bit indices, as the builder's type says.
     */
    public void setBuffer(Engine engine, Buffer buffer, int destOffsetInBytes, int count) {
        engine.getNativeObject();
        State state = state();
        byte[] bytes = NativeHandles.bytesOf(buffer, count);
        int size = state.type == Builder.IndexType.USHORT ? 2 : 4;
        if (destOffsetInBytes % size != 0 || destOffsetInBytes + bytes.length > state.indexCount * size) {
            throw new IllegalArgumentException("Index data of " + bytes.length + " bytes at " + destOffsetInBytes
                    + " does not fit " + state.indexCount + " indices");
        }
    }

    public long getNativeObject() {
        if (mNativeObject == 0) {
            throw new IllegalStateException("Calling method on destroyed IndexBuffer");
        }
        return mNativeObject;
    }

    State state() {
        return NativeHandles.require(getNativeObject(), State.class);
    }
}
