/*
 * Reports whether the active live wallpaper is this app's service by comparing service class
 * names; a static wallpaper gives null info and so false.
 */
package com.selbelor.lucidpix.wallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;

public final class WallpaperUtils {
    public static boolean isLucidPixWallpaperActive(Context context) {
        WallpaperInfo wallpaperInfo = WallpaperManager.getInstance(context).getWallpaperInfo();
        return (wallpaperInfo != null
                && wallpaperInfo.getServiceName().equals("com.selbelor.lucidpix.wallpaper.LucidPixWallpaperService"));
    }
}
