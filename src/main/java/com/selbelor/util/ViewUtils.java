package com.selbelor.util;

import android.view.View;
import android.view.ViewGroup;

public final class ViewUtils {

    /**
     * Enables or disables the view and, for a group, every view inside it.
     */
    public static void setEnabled(boolean enabled, View view) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(enabled, group.getChildAt(i));
            }
        }
    }
}
