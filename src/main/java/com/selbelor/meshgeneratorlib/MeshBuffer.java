/*
 * Plain holder passed to GLTFAsset.nativeGetMeshBuffer. It carries a byte buffer with position and
 * UV offsets and index and vertex counts, a raw texture with its size and channel count, and
 * filter, click-coordinate and watermark fields.
 */
package com.selbelor.meshgeneratorlib;

import android.graphics.Bitmap;

import timber.log.Timber;

import com.selbelor.meshgeneratorlib.bitmap.MatBitmapUtils;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class MeshBuffer {
    public boolean index_type_short;
    public byte[] buffer;
    public int position_offset;
    public int uv_offset;
    public int indices_length;
    public int vertice_count;
    public int indices_count;
    public byte[] texture;
    public int texture_width;
    public int texture_height;
    public int texture_channel;

    public float clickCoordX;
    public float clickCoordY;
    public String filter_name;
    public int filter_lookup_type;
    public boolean isWatermark;

    public float getClickCoordX() {
        return clickCoordX;
    }

    public float getClickCoordY() {
        return clickCoordY;
    }

    public int getFilterLookupType() {
        return filter_lookup_type;
    }

    public String getFilterName() {
        return filter_name;
    }

    public Bitmap getTextureBitmap() {
        // Must run before release, which nulls texture and would make texture.length throw.
        Timber.d("getTextureBitmap: %dx%dx%d len = %d",
                texture_width, texture_height, texture_channel, texture.length);
        // The Mat has texture_height rows and texture_width columns. A channel count of 3 gives
        // CV_8UC3, and any other value gives CV_8UC4. put copies from the first pixel, so texture
        // should hold width × height × channels bytes, for example 4 × 2 × 4 = 32.
        Mat textureMat = new Mat(texture_height, texture_width,
                texture_channel == 3 ? CvType.CV_8UC3 : CvType.CV_8UC4);
        textureMat.put(0, 0, texture);
        Bitmap bitmap = MatBitmapUtils.matToArgbBitmap(textureMat);
        textureMat.release();
        return bitmap;
    }

    public void release() {
        buffer = null;
        texture = null;
    }

}
