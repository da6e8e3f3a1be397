package com.selbelor.lucidpix.utils;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

public final class ViewUtils {

    /**
     * Screens narrower than 360 dp get the compact text layout.
     */
    public static boolean needsCompactText() {
        return Resources.getSystem().getConfiguration().screenWidthDp < 360;
    }

    /**
     * The soft keyboard counts as shown when the visible part of the root view's window is more
     * than 100 dp shorter than the root view.
     */
    public static boolean isKeyboardShown(View rootView) {
        final Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        final int heightDiff = rootView.getBottom() - visible.bottom;
        final float threshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                rootView.getResources().getDisplayMetrics());
        return heightDiff > threshold;
    }
}
