/*
 * Reports the device as low-memory when its total RAM, read from ActivityManager through the
 * application context, is under 1500 MiB.
 */
package com.selbelor.lucidpix.utils;

import timber.log.Timber;

import android.app.ActivityManager;
import android.content.Context;

import com.selbelor.lucidpix.LucidPixApplication;

/**
 * 获取设备内存大小工具类
 **/
public final class DeviceMemoryUtils {

    /**
     * 判断设备总内存是否低于1500MB
     * @return 低内存设备返回true，获取失败返回false
     */
    public static boolean isLowMemoryDevice() {
        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        final double threshold = 1500;
        try {
            final ActivityManager activityManager =
                    (ActivityManager) LucidPixApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // Divides total bytes by 1,048,576. Example: 2 GiB gives 2048, which is not low; 1 GiB
            // gives 1024, which is low.
            final long availableMegs = mi.totalMem / 0x100000L;
            return availableMegs < threshold;
        } catch (Exception e) {
            Timber.e(e);
        }
        // Any exception is logged and reported as not low-memory.
        return false;
    }
}
