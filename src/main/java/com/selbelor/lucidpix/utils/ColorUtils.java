/*
 * Reads a color resource through the application context and returns "#" plus its ARGB int in
 * lowercase hex, e.g. "#ff2196f3".
 */
package com.selbelor.lucidpix.utils;

import com.selbelor.lucidpix.LucidPixApplication;

public final class ColorUtils {
  public static String getHexColor(int resId) {
    int color = LucidPixApplication.getAppContext().getResources().getColor(resId);
    String hexColor = "#" + Integer.toHexString(color);
    return hexColor;
  }
}
