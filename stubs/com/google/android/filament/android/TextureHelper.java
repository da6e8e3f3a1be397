// Stand-in for com.google.android.filament.android.TextureHelper (filament-android): uploads a
// Bitmap's pixels into a texture level.
package com.google.android.filament.android;

import android.graphics.Bitmap;

import com.google.android.filament.Engine;
import com.google.android.filament.Texture;

public final class TextureHelper {
    private TextureHelper() {
    }

    /** The bitmap must be the level's size. */
    public static void setBitmap(Engine engine, Texture texture, int level, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Texture.nSetPixels(texture.getNativeObject(), engine.getNativeObject(), level, width, height, pixels);
    }
}
