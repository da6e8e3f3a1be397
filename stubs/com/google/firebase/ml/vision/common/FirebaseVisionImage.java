// Stand-in for Firebase ML Kit Vision (com.google.firebase:firebase-ml-vision), which is not served: the picture a
// detector works on, from a Bitmap or from an NV21 camera buffer (turned into a Bitmap when first asked for).
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

public final class FirebaseVisionImage {
    private Bitmap bitmap;
    private final byte[] nv21;
    private final FirebaseVisionImageMetadata metadata;

    private FirebaseVisionImage(Bitmap bitmap, byte[] nv21, FirebaseVisionImageMetadata metadata) {
        this.bitmap = bitmap;
        this.nv21 = nv21;
        this.metadata = metadata;
    }

    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            throw new NullPointerException("bitmap");
        }
        return new FirebaseVisionImage(bitmap, null, null);
    }

    public static FirebaseVisionImage fromByteArray(byte[] bytes, FirebaseVisionImageMetadata metadata) {
        // Only NV21 buffers are accepted here, while ML Kit also takes YV12.
        if (metadata.getFormat() != ImageFormat.NV21) {
            throw new IllegalArgumentException("Only NV21 buffers are read");
        }
        if (bytes.length < metadata.getWidth() * metadata.getHeight() * 3 / 2) {
            throw new IllegalArgumentException("Buffer smaller than the metadata size");
        }
        return new FirebaseVisionImage(null, bytes, metadata);
    }

    public synchronized Bitmap getBitmap() {
        if (bitmap == null) {
            // The buffer is converted as stored, ignoring any rotation, whereas ML Kit turns the
            // image by the rotation given in its metadata.
            bitmap = nv21ToBitmap(nv21, metadata.getWidth(), metadata.getHeight());
        }
        return bitmap;
    }

    private static Bitmap nv21ToBitmap(byte[] data, int width, int height) {
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = (data[y * width + x] & 0xFF) - 16;
                int uvIndex = uvRow + (x & ~1);
                int v = (data[uvIndex] & 0xFF) - 128;
                int u = (data[uvIndex + 1] & 0xFF) - 128;
                float yy = 1.164f * Math.max(luma, 0);
                int r = clamp(Math.round(yy + 1.596f * v));
                int g = clamp(Math.round(yy - 0.813f * v - 0.391f * u));
                int b = clamp(Math.round(yy + 2.018f * u));
                argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
