// Stand-in for com.google.android.filament.VertexBuffer (filament-android): vertex attributes laid
// out over one or more buffers; the layout is checked and the vertex data is not kept. mNativeObject,
// private in Filament, is reachable here because the callers inline its destruction.
package com.google.android.filament;

import java.nio.Buffer;
import java.util.EnumMap;
import java.util.Map;

public class VertexBuffer {
    public long mNativeObject;

    public enum VertexAttribute {
        POSITION,
        TANGENTS,
        UV0
    }

    public enum AttributeType {
        FLOAT2, FLOAT3, FLOAT4
    }

    static final class State {
        final int vertexCount;
        final int bufferCount;

        State(int vertexCount, int bufferCount) {
            this.vertexCount = vertexCount;
            this.bufferCount = bufferCount;
        }
    }

    private VertexBuffer(long nativeVertexBuffer) {
        mNativeObject = nativeVertexBuffer;
    }

    public static class Builder {
        private int mVertexCount;
        private int mBufferCount;
        /** Each attribute's buffer. */
        private final Map<VertexAttribute, Integer> mAttributes = new EnumMap<>(VertexAttribute.class);

        public Builder() {
        }

        public Builder vertexCount(int vertexCount) {
            mVertexCount = vertexCount;
            return this;
        }

        public Builder bufferCount(int bufferCount) {
            mBufferCount = bufferCount;
            return this;
        }

        public Builder attribute(VertexAttribute attribute, int bufferIndex, AttributeType attributeType) {
            return attribute(attribute, bufferIndex, attributeType, 0, 0);
        }

        public Builder attribute(VertexAttribute attribute, int bufferIndex, AttributeType attributeType,
                                 int byteOffset, int byteStride) {
            // Only the buffer index is kept; the type, byte offset and stride that Filament
            // records are ignored, so build checks buffer indices alone.
            mAttributes.put(attribute, bufferIndex);
            return this;
        }

        public VertexBuffer build(Engine engine) {
            for (int bufferIndex : mAttributes.values()) {
                if (bufferIndex < 0 || bufferIndex >= mBufferCount) {
                    throw new IllegalStateException("Couldn't create VertexBuffer");
                }
            }
            long nativeVertexBuffer = Engine.own(engine.getNativeObject(), new State(mVertexCount, mBufferCount));
            if (nativeVertexBuffer == 0) {
                throw new IllegalStateException("Couldn't create VertexBuffer");
            }
            return new VertexBuffer(nativeVertexBuffer);
        }
    }

    public int getVertexCount() {
        return state().vertexCount;
    }

    /** Takes the buffer as slot bufferIndex's data. */
    public void setBufferAt(Engine engine, int bufferIndex, Buffer buffer) {
        // The buffer is never read here, unlike Filament, which uploads it; only the engine,
        // handle and slot index are checked.
        engine.getNativeObject();
        State state = state();
        if (bufferIndex < 0 || bufferIndex >= state.bufferCount) {
            throw new ArrayIndexOutOfBoundsException("bufferIndex " + bufferIndex);
        }
    }

    public long getNativeObject() {
        if (mNativeObject == 0) {
            throw new IllegalStateException("Calling method on destroyed VertexBuffer");
        }
        return mNativeObject;
    }

    State state() {
        return NativeHandles.require(getNativeObject(), State.class);
    }
}
