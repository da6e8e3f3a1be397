package com.selbelor.lucidpix.utils;

import android.provider.Settings;

import com.selbelor.lucidpix.LucidPixApplication;

public final class DeviceUtils {

    /**
     * True when the user has turned animator durations off in the system settings.
     */
    public static boolean isAnimationDisabled() {
        final float scale = Settings.Global.getFloat(
                LucidPixApplication.getAppContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f);
        return scale == 0.0f;
    }
}
