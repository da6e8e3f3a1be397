// Stand-in for com.google.android.filament.VertexBuffer (filament-android): vertex attributes laid
// out over one or more byte buffers, with the bytes kept. mNativeObject, private in Filament, is
// reachable here because the callers inline its destruction.
package com.google.android.filament;

import java.nio.Buffer;
import java.util.EnumMap;
import java.util.Map;

public class VertexBuffer {
    public long mNativeObject;

    public enum VertexAttribute {
        POSITION,
        TANGENTS,
        COLOR,
        UV0,
        UV1,
        BONE_INDICES,
        BONE_WEIGHTS
    }

    public enum AttributeType {
        BYTE, BYTE2, BYTE3, BYTE4,
        UBYTE, UBYTE2, UBYTE3, UBYTE4,
        SHORT, SHORT2, SHORT3, SHORT4,
        USHORT, USHORT2, USHORT3, USHORT4,
        INT, UINT,
        FLOAT, FLOAT2, FLOAT3, FLOAT4,
        HALF, HALF2, HALF3, HALF4;

        /** Bytes of one element. */
        int size() {
            String name = name();
            int components = Character.isDigit(name.charAt(name.length() - 1))
                    ? name.charAt(name.length() - 1) - '0' : 1;
            int component = name.startsWith("FLOAT") || name.endsWith("INT") ? 4
                    : name.startsWith("SHORT") || name.startsWith("USHORT") || name.startsWith("HALF") ? 2 : 1;
            return components * component;
        }
    }

    /** Where one attribute is found: buffer, type, offset and stride in bytes. */
    static final class Attribute {
        final int bufferIndex;
        final AttributeType type;
        final int byteOffset;
        final int byteStride;

        Attribute(int bufferIndex, AttributeType type, int byteOffset, int byteStride) {
            this.bufferIndex = bufferIndex;
            this.type = type;
            this.byteOffset = byteOffset;
            this.byteStride = byteStride == 0 ? type.size() : byteStride;
        }
    }

    static final class State {
        final int vertexCount;
        final Map<VertexAttribute, Attribute> attributes;
        final byte[][] buffers;

        State(int vertexCount, int bufferCount, Map<VertexAttribute, Attribute> attributes) {
            this.vertexCount = vertexCount;
            this.attributes = attributes;
            this.buffers = new byte[bufferCount][];
        }
    }

    private VertexBuffer(long nativeVertexBuffer) {
        mNativeObject = nativeVertexBuffer;
    }

    public static class Builder {
        private int mVertexCount;
        private int mBufferCount;
        private final Map<VertexAttribute, Attribute> mAttributes = new EnumMap<>(VertexAttribute.class);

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
            mAttributes.put(attribute, new Attribute(bufferIndex, attributeType, byteOffset, byteStride));
            return this;
        }

        public VertexBuffer build(Engine engine) {
            for (Attribute attribute : mAttributes.values()) {
                if (attribute.bufferIndex < 0 || attribute.bufferIndex >= mBufferCount) {
                    throw new IllegalStateException("Couldn't create VertexBuffer");
                }
            }
            long nativeVertexBuffer = Engine.own(engine.getNativeObject(),
                    new State(mVertexCount, mBufferCount, new EnumMap<>(mAttributes)));
            if (nativeVertexBuffer == 0) {
                throw new IllegalStateException("Couldn't create VertexBuffer");
            }
            return new VertexBuffer(nativeVertexBuffer);
        }
    }

    public int getVertexCount() {
        return state().vertexCount;
    }

    /** Copies all remaining elements of buffer into buffer slot bufferIndex. */
    public void setBufferAt(Engine engine, int bufferIndex, Buffer buffer) {
        engine.getNativeObject();
        State state = state();
        if (bufferIndex < 0 || bufferIndex >= state.buffers.length) {
            throw new ArrayIndexOutOfBoundsException("bufferIndex " + bufferIndex);
        }
        state.buffers[bufferIndex] = NativeHandles.bytesOf(buffer, 0);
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
