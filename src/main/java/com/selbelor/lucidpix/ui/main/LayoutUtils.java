package com.selbelor.lucidpix.ui.main;

import android.content.Context;

import com.selbelor.lucidpix.R;

/**
 * Layout measures shared by the capture and edit screens.
 */
public final class LayoutUtils {

    private LayoutUtils() {
    }

    /**
     * Height over width of the photo area, read from the frame ratio resource ("W:H", e.g.
     * "1:1.211" gives 1.211).
     */
    public static float getPhotoHeightRatio(Context context) {
        String ratio = context.getString(R.string.screen_long_dim_ratio_mask);
        String[] parts = ratio.substring(ratio.indexOf(',') + 1).split(":");
        return Float.parseFloat(parts[1]) / Float.parseFloat(parts[0]);
    }
}
