/*
 * Comparison helper built on TextUtils.
 */
package com.selbelor.util;

import android.text.TextUtils;

public final class StringUtils {

    /**
     *   第一个字符序列非空且两者相等时返回T，其他返回F
     */
    public static boolean isEqualNonEmpty(CharSequence expected,
                                                 CharSequence actual) {
        // A null or empty expected value gives false even when actual is also empty.
        if (TextUtils.isEmpty(expected)) {
            return false;
        }
        return TextUtils.equals(expected, actual);
    }
}
