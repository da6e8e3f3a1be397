package com.selbelor.lucidpix.ui.editor.filter;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * The depth-of-field (bokeh) filter: the picture stays sharp where its depth is close to the depth
 * at the clicked point and is blurred elsewhere, more the further the depth is from it. The GPU
 * shader's work is done on the CPU here (the GPUImage stand-in has no OpenGL).
 */
public class GpuFilter extends GPUImageFilter {

    private static final int MAX_RADIUS = 6;

    /** Normalised (0..1) point in focus. */
    private float[] clickCoord = {0.5f, 0.5f};
    private float[] textureSize;
    private Bitmap depthMap;

    public void setClickCoord(float[] clickCoord) {
        this.clickCoord = clickCoord;
    }

    public void setTextureSize(float[] textureSize) {
        this.textureSize = textureSize;
    }

    public void setDepthMap(Bitmap depthMap) {
        this.depthMap = depthMap;
    }

    @Override
    public Bitmap apply(Bitmap source) {
        if (depthMap == null) {
            return super.apply(source);
        }
        int w = source.getWidth();
        int h = source.getHeight();
        Bitmap depth = depthMap.getWidth() == w && depthMap.getHeight() == h
                ? depthMap : Bitmap.createScaledBitmap(depthMap, w, h, true);
        int[] src = new int[w * h];
        int[] dep = new int[w * h];
        source.getPixels(src, 0, w, 0, 0, w, h);
        depth.getPixels(dep, 0, w, 0, 0, w, h);
        int fx = Math.min(w - 1, Math.max(0, Math.round(clickCoord[0] * (w - 1))));
        int fy = Math.min(h - 1, Math.max(0, Math.round(clickCoord[1] * (h - 1))));
        int focus = dep[fy * w + fx] & 0xff;
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int radius = Math.abs((dep[y * w + x] & 0xff) - focus) * MAX_RADIUS / 255;
                if (radius == 0) {
                    out[y * w + x] = src[y * w + x];
                    continue;
                }
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int yy = Math.max(0, y - radius); yy <= Math.min(h - 1, y + radius); yy++) {
                    for (int xx = Math.max(0, x - radius); xx <= Math.min(w - 1, x + radius); xx++) {
                        int c = src[yy * w + xx];
                        a += c >>> 24;
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                        n++;
                    }
                }
                out[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        return result;
    }
}
