/*
 * Stamps a watermark near the lower right of the zoomed region of a base bitmap. The zoom factor
 * is read once from MmkvStore in the constructor. compose scales the watermark to a fraction of
 * the zoomed width and merges it at offsets measured inward from that region's corner.
 */
package com.selbelor.lucidpix.ui.preview;

import android.graphics.Bitmap;

import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.utils.BitmapUtils;

public final class WatermarkComposer {
    private static final float WATERMARK_WIDTH_FACTOR = 0.32f;
    private static final float WATERMARK_OFFSET_X_FACTOR = 0.101f;
    private static final float WATERMARK_OFFSET_Y_FACTOR = 0.085f;

    Bitmap baseBitmap;
    double scaleFactor;
    private Bitmap watermarkBitmap;

    public WatermarkComposer(Bitmap baseBitmap, Bitmap watermarkBitmap) {
        this.baseBitmap = baseBitmap;
        this.watermarkBitmap = watermarkBitmap;
        MmkvStore.getInstance();
        scaleFactor = MmkvStore.getMainViewerOrthoCameraZoomFactor();
    }

    /**
     * The width times 0.32 is truncated before the 0.15 is applied: a width of 800 gives 256, then
     * 38.
     */
    static int watermarkHeight(int finalW) {
        int finalH;
        final float WATERMARK_HEIGHT_FACTOR_TO_WIDTH = 0.15f;
        finalH = (int) ((int) (finalW * WATERMARK_WIDTH_FACTOR) * WATERMARK_HEIGHT_FACTOR_TO_WIDTH);
        return finalH;
    }

    /**
     * Without a watermark, the base bitmap comes back unchanged. Example: a 1000x800 base at zoom
     * 0.8 gives an 800x640 region and a 256x38 watermark. Then dx = 1000-256-100-101 = 543 and dy
     * = 800-38-80-85 = 597. The vertical margin is also taken from the base width.
     */
    public final Bitmap compose() {
        if (watermarkBitmap == null) {
            return baseBitmap;
        }

        final int baseWidth = baseBitmap.getWidth();
        final int baseHeight = baseBitmap.getHeight();
        final int scaledWidth = (int) (baseWidth * scaleFactor);
        final int scaledHeight = (int) (baseHeight * scaleFactor);

        int finalW = (int) (scaledWidth * WATERMARK_WIDTH_FACTOR);
        int finalH = watermarkHeight(scaledWidth);

        Bitmap adjustedWatermark = Bitmap.createScaledBitmap(watermarkBitmap, finalW, finalH, true);

        final int residualWidth = baseWidth - scaledWidth;
        final int residualHeight = baseHeight - scaledHeight;

        int dx = baseWidth - adjustedWatermark.getWidth() - (residualWidth / 2);
        dx -= (int) (baseWidth * WATERMARK_OFFSET_X_FACTOR);
        int dy = baseHeight - adjustedWatermark.getHeight() - (residualHeight / 2);
        dy -= (int) (baseWidth * WATERMARK_OFFSET_Y_FACTOR);

        return BitmapUtils.mergeBitmaps(baseBitmap, adjustedWatermark, dx, dy);
    }

}
