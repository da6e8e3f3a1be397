/*
 * Holds one generated mesh as flat arrays plus its texture bitmap, and writes them out as a
 * Wavefront OBJ text file and a PNG file. getByteCount sums the sizes of the arrays and the
 * bitmap, and release drops all five references so they can be garbage collected. The OBJ writer
 * reads the arrays as parallel: vertices and normals in xyz triples, uvs in pairs, and
 * vertices_idx in triangles whose entries index all three at once.
 */
package com.selbelor.meshgeneratorlib;

import android.graphics.Bitmap;

import logging.core.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class MeshResult {

    public Bitmap textureBitmap;
    public float[] vertices;
    public float[] uvs;
    public float[] normals;
    /**
     * Triangle list: each run of three entries is one face, and each entry indexes the position,
     * uv and normal arrays alike.
     */
    public int[] vertices_idx;

    /**
     * Counts four bytes per float or int element plus the bitmap's own byte count, skipping null
     * parts; for example 300 vertex floats and 100 indices give 1200 + 400 = 1600 bytes before the
     * texture, and 0 after release.
     */
    public int getByteCount() {
        int byteCount = 0;
        if (null != this.vertices) {
            byteCount += this.vertices.length * Float.BYTES;
        }

        if (null != this.uvs) {
            byteCount += this.uvs.length * Float.BYTES;
        }

        if (null != this.normals) {
            byteCount += this.normals.length * Float.BYTES;
        }

        if (null != this.vertices_idx) {
            byteCount += this.vertices_idx.length * Integer.BYTES;
        }
        if (null != this.textureBitmap) {
            byteCount += this.textureBitmap.getByteCount();
        }
        return byteCount;
    }

    public void release() {
        textureBitmap = null;
        vertices = null;
        uvs = null;
        normals = null;
        vertices_idx = null;
    }

    public void saveObjectFile(File file) {
        saveObjectFile(file, false);
    }

    /**
     * With oneIndexBase false the indices are written as stored; with true each gets one added, so
     * a stored index 0 is written as 1, the first element in OBJ numbering.
     */
    public void saveObjectFile(File file, boolean oneIndexBase) {
        FileWriter objWriter = null;
        try {
            objWriter = new FileWriter(file);
            for (int i = 0; i < vertices.length; i += 3) {
                objWriter.write("v " + vertices[i]
                        + " " + vertices[i + 1]
                        + " " + vertices[i + 2]);
                objWriter.write("\n");
            }
            for (int i = 0; i < uvs.length; i += 2) {
                // The second texture coordinate is negated on output, so a stored 0.25 is written
                // as -0.25.
                objWriter.write("vt " + uvs[i] + " " + (-uvs[i + 1]));
                objWriter.write("\n");
            }
            for (int i = 0; i < normals.length; i += 3) {
                objWriter.write("vn " + normals[i]
                        + " " + normals[i + 1]
                        + " " + normals[i + 2]);
                objWriter.write("\n");
            }
            for (int i = 0; i < vertices_idx.length; i += 3) {
                int idx1 = i;
                int idx2 = i + 1;
                int idx3 = i + 2;
                if (oneIndexBase) {
                    idx1 = vertices_idx[idx1] + 1;
                    idx2 = vertices_idx[idx2] + 1;
                    idx3 = vertices_idx[idx3] + 1;
                } else {
                    idx1 = vertices_idx[idx1];
                    idx2 = vertices_idx[idx2];
                    idx3 = vertices_idx[idx3];
                }

                // The same index is repeated as position/uv/normal, which relies on the three
                // arrays being parallel per vertex.
                objWriter.write("f " + idx1 + "/" + idx1 + "/" + idx1);
                objWriter.write(" " + idx2 + "/" + idx2 + "/" + idx2);
                objWriter.write(" " + idx3 + "/" + idx3 + "/" + idx3);
                objWriter.write("\n");
            }
            objWriter.flush();
        } catch (IOException e) {
            Logger.d(e);
        } finally {
            if (objWriter != null) {
                try {
                    objWriter.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void saveTextureFile(File file) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect; the stream is closed
            // in finally even when compress throws.
            textureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            try {
                if (null != fileOutputStream) fileOutputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

}
