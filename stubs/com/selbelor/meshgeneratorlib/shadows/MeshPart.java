// Part of the Robolectric stand-in for the app's native library mesh_generator: one textured
// triangle mesh of an asset (positions xyz, uvs, triangle indices, the name of its texture image).
package com.selbelor.meshgeneratorlib.shadows;

final class MeshPart {

    String name;
    float[] positions;
    float[] uvs;
    int[] indices;
    String texture;
    boolean watermark;

    int vertexCount() {
        return positions.length / 3;
    }

    /** 16-bit indices do when every vertex can be reached with them. */
    boolean shortIndices() {
        return vertexCount() <= 0x10000;
    }

    int byteCount() {
        return positions.length * 4 + uvs.length * 4 + indices.length * (shortIndices() ? 2 : 4);
    }

    float maxZ() {
        float max = -Float.MAX_VALUE;
        for (int i = 2; i < positions.length; i += 3) {
            max = Math.max(max, positions[i]);
        }
        return max;
    }

    MeshPart copy() {
        MeshPart part = new MeshPart();
        part.name = name;
        part.positions = positions.clone();
        part.uvs = uvs.clone();
        part.indices = indices.clone();
        part.texture = texture;
        part.watermark = watermark;
        return part;
    }
}
