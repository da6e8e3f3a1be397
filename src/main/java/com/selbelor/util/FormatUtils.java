/*
 * URL classification through URLUtil.isNetworkUrl, and compact formatting of large counts with a
 * one-letter suffix per power of a thousand.
 */
package com.selbelor.util;

import android.webkit.URLUtil;

import java.util.Locale;

public final class FormatUtils {

    /**
     * Non-String values give false from both methods. For strings, isLocalUrl is just the
     * negation, so any non-network string, even an empty one, counts as local.
     */
    public static <T> boolean isHttpUrl(T url) {
        if (!(url instanceof String)) {
            return false;
        }
        return URLUtil.isNetworkUrl((String) url);
    }

    public static <T> boolean isLocalUrl(T url) {
        if (!(url instanceof String)) {
            return false;
        }
        return !URLUtil.isNetworkUrl((String) url);
    }

    /**
     * Negative counts fall into the first branch and are printed unchanged.
     */
    public static String formatCount(long count) {
        if (count < 1_000L) {
            return Long.toString(count);
        }

        if (count < 1_000_000L) {
            return formatScaled(count, 1_000L, "k");
        }

        if (count < 1_000_000_000L) {
            return formatScaled(count, 1_000_000L, "m");
        }

        if (count < 1_000_000_000_000L) {
            return formatScaled(count, 1_000_000_000L, "b");
        }

        if (count < 1_000_000_000_000_000L) {
            return formatScaled(count, 1_000_000_000_000L, "t");
        }

        if (count < 1_000_000_000_000_000_000L) {
            return formatScaled(count, 1_000_000_000_000_000L, "q");
        }

        return formatScaled(count, 1_000_000_000_000_000_000L, "u");
    }

    private static String formatScaled(long count, long scale, String postfix) {
        // The value is truncated to tenths of the scale, never rounded. 1999 with scale 1000 gives
        // 19, so "1.9k". 15600 gives 156, so "15k", because the decimal is shown only below 10.
        // 2000 gives "2k".
        long reducted = count / (scale / 10L);
        long intPart = reducted / 10L;
        long decPart = reducted % 10L;

        if (decPart != 0L && intPart < 10L) {
            return String.format(Locale.ENGLISH, "%d.%d%s", intPart, decPart, postfix);
        }
        return String.format(Locale.ENGLISH, "%d%s", intPart, postfix);
    }
}
