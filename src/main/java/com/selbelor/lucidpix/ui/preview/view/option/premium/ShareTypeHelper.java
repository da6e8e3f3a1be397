/*
 * Turns a share type string into a mode code: "gif" in any letter case gives 2, and any other
 * value, "video" included, gives 1.
 */
package com.selbelor.lucidpix.ui.preview.view.option.premium;

import android.text.TextUtils;

import com.selbelor.util.StringUtils;

import java.util.Locale;

public final class ShareTypeHelper {

    public static int getShareType(String shareType) {
        final int shareMode;

        if (!TextUtils.isEmpty(shareType)) {
            // Lower-cased with a fixed locale so "GIF" matches whatever the device language;
            // skipped for null or empty input.
            shareType = shareType.toLowerCase(Locale.US);
        }

        if (StringUtils.isEqualNonEmpty(shareType, "gif")) {
            shareMode = 2;

        } else if (StringUtils.isEqualNonEmpty(shareType, "video")) {
            shareMode = 1;

        } else {
            shareMode = 1;
        }

        return shareMode;
    }
}
