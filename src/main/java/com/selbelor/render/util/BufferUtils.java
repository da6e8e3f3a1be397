/*
 * Loads a whole asset into a heap ByteBuffer, and builds packed tangent-frame quaternions from
 * per-vertex normals. loadAsset opens the asset, readStream drains it through copyStream into a
 * byte array and wraps it, and the input is then closed. Any open or read failure is logged and
 * yields null.
 */
package com.selbelor.render.util;

import android.content.res.AssetManager;

import com.google.android.filament.MathUtils;
import com.selbelor.geom.FloatUtil;
import com.selbelor.geom.MathConstants;
import com.selbelor.geom.Vector3;

import logging.core.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class BufferUtils {
   private static int copyStream(InputStream input, OutputStream output) throws IOException {
      int total = 0;
      byte[] chunk = new byte[8192];

      int read;
      // Stops when read returns -1 at the end of the stream, and also on a read of 0 bytes.
      while((read = input.read(chunk)) > 0) {
         total += read;
         output.write(chunk, 0, read);
      }

      output.flush();
      // This is the count of bytes copied; readStream ignores it and wraps whatever the byte array
      // holds.
      return total;
   }

   public static ByteBuffer loadAsset(AssetManager assets, String path) {
      InputStream input;
      try {
         input = assets.open(path);
      } catch (IOException openError) {
         final String message = "Failed to read file %s";
         Logger.d(openError, message, path);
         return null;
      }

      ByteBuffer buffer = readStream(input);
      // The stream is closed after reading in either case; a close failure is only logged, and the
      // loaded buffer is still returned.
      if(input != null) {
         try {
            input.close();
         } catch (IOException closeError) {
            final String message = "Failed to close the input stream from file %s";
            Logger.d(closeError, message, path);
         }
      }

      return buffer;
   }

   private static ByteBuffer readStream(InputStream input) {
      ByteBuffer buffer = null;
      if(input != null) {
         try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            copyStream(input, output);
            byte[] bytes = output.toByteArray();
            // wrap leaves the position at 0 and the limit at the byte count, so the buffer can be
            // read in full.
            buffer = ByteBuffer.wrap(bytes);
         } catch (IOException readError) {
            Logger.d(readError, "Failed to read stream");
            // buffer is still null here, since wrap comes after the copy, so a read error returns
            // null.
            return buffer;
         }
      }

      return buffer;
   }

   // Packs one tangent-frame quaternion (4 floats) for every normal (3 floats).
   public static FloatBuffer buildTangentFrames(float[] normals) {
      // Integer division drops any leftover components: 7 floats give 2 normals and an 8-float
      // buffer.
      int count = normals.length / 3;
      FloatBuffer frames = FloatBuffer.allocate(count * 4);
      float[] quaternion = new float[4];
      new MathConstants();

      for(int index = 0; index < count; ++index) {
         Vector3 normal = new Vector3(normals[index * 3], normals[index * 3 + 1], normals[index * 3 + 2]);
         Vector3 up = new Vector3();
         up.setXY(0.0F, 1.0F);
         Vector3 tangent = Vector3.cross(up, normal);
         Vector3 bitangent;
         if(FloatUtil.approxEquals(Vector3.dot(tangent, tangent), 0.0F)) {
            // The normal is parallel to the up axis, so build the frame from the x axis instead.
            Vector3 right = new Vector3();
            right.setXY(1.0F, 0.0F);
            bitangent = Vector3.cross(normal, right).normalized();
            tangent = Vector3.cross(bitangent, normal).normalized();
         } else {
            // packTangentFrame receives the normal exactly as given; only the tangent and
            // bitangent are normalized here.
            tangent.set(tangent.normalized());
            bitangent = Vector3.cross(normal, tangent).normalized();
         }

         float tangentX = tangent.x;
         float tangentY = tangent.y;
         float tangentZ = tangent.z;
         float bitangentX = bitangent.x;
         float bitangentY = bitangent.y;
         float bitangentZ = bitangent.z;
         float normalX = normal.x;
         float normalY = normal.y;
         float normalZ = normal.z;
         MathUtils.packTangentFrame(tangentX, tangentY, tangentZ, bitangentX, bitangentY, bitangentZ, normalX, normalY, normalZ, quaternion);
         // Absolute puts fill index * 4 through index * 4 + 3 without moving the buffer's
         // position.
         int offset = index * 4;
         frames.put(offset, quaternion[0]);
         int offsetY = offset + 1;
         frames.put(offsetY, quaternion[1]);
         int offsetZ = offset + 2;
         frames.put(offsetZ, quaternion[2]);
         int offsetW = offset + 3;
         frames.put(offsetW, quaternion[3]);
      }

      ((Buffer) frames).position(0);
      return frames;
   }
}
