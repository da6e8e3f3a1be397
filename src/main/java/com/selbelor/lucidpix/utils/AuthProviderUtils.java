package com.selbelor.lucidpix.utils;

import android.text.TextUtils;

/**
 * Maps Firebase sign-in provider ids to the stored provider code and the analytics source label.
 */
public final class AuthProviderUtils {

    public static boolean isSupportedProvider(String providerId) {
        return getProviderCode(providerId) != -1;
    }

    /**
     * 1 for Google, 2 for Facebook; -1 for any other or empty id.
     */
    public static int getProviderCode(String providerId) {
        if (TextUtils.equals("google.com", providerId)) {
            return 1;
        }
        if (TextUtils.equals("facebook.com", providerId)) {
            return 2;
        }
        return -1;
    }

    public static String getSourceLabel(String providerId) {
        switch (getProviderCode(providerId)) {
            case 1:
                return "google";
            case 2:
                return "facebook";
            default:
                return "anonymous";
        }
    }
}
