package com.selbelor.util;

import android.content.Context;

public final class DensityUtils {

    /**
     * Rounds to the nearest pixel: 25 dp at density 3 gives 75 px.
     */
    public static int dpToPx(float dp, Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
