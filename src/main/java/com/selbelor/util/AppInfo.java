/*
 * Static helpers over Android's PackageManager and View APIs. They collect application info for
 * activities matching an intent, toggle an oval clip on a view, detect a first install, check
 * whether a package is installed and load app icons. getAppIcon picks its route by API level: on
 * Android 8.0 (O) and later it goes through getOriginalAppIcon2, which reloads bitmap icons from
 * the app's icon resource and passes adaptive icons through unchanged. Failed lookups are caught
 * and turned into null or false instead of being thrown. No state is kept between calls.
 */
package com.selbelor.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Outline;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

import logging.core.Logger;

import java.util.ArrayList;
import java.util.List;

public final class AppInfo {

    /**
     * Adds one entry per resolved activity, so an app with several matching activities appears
     * several times. Entries whose applicationInfo is null are skipped. Flag 0 asks for no extra
     * match filtering.
     */
    public static List<ApplicationInfo> queryApplications(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> applications = new ArrayList<>();
        List<ResolveInfo> queryResult = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo info : queryResult) {
            ApplicationInfo appInfo = info.activityInfo.applicationInfo;
            if (appInfo == null) {
                continue;
            }
            applications.add(appInfo);
        }
        return applications;
    }

    public static void setCircleClip(boolean isCircleClip, final View view) {
        if (isCircleClip) {
            // The oval is rebuilt from the view's size at the moment the outline is requested, so
            // it follows later size changes.
            view.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            view.setClipToOutline(true);
        } else {
            // Both the provider and the clip flag are cleared, so the view is no longer clipped to
            // any shape.
            view.setOutlineProvider(null);
            view.setClipToOutline(false);
        }
    }

    /**
     * Gives true only when install time equals last update time, that is, when no update has
     * followed the install. Any exception, including a failed lookup, gives false.
     */
    public static boolean isFirstInstall(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo.firstInstallTime == packageInfo.lastUpdateTime) {
                return true;
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    public static boolean isInstalled(Context context, String packageName) {
        return getPackageInfoOrNull(context, packageName) != null;
    }

    public static Drawable getAppIcon(Context context, String packageName) {
        Drawable icon = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            // Before O the PackageManager icon is returned directly, and a missing package is
            // logged and gives null. getOriginalAppIcon2 catches its own lookup errors.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                icon = getOriginalAppIcon2(packageManager, packageName);
            } else {
                icon = packageManager.getApplicationIcon(packageName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e, "getAppIcon Icon NameNotFoundException");
        }
        return icon;
    }

    private static Drawable getOriginalAppIcon2(PackageManager packageManager, String packageName) {
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);

            Drawable icon = packageManager.getApplicationIcon(applicationInfo.packageName);

            // A bitmap icon is fetched again by the app's icon resource id. Any drawable that is
            // neither bitmap nor adaptive falls through to null.
            if (icon instanceof BitmapDrawable) {
                Logger.debug("AppInfo getOriginalAppIcon() BitmapDrawable");
                return packageManager.getDrawable(applicationInfo.packageName, applicationInfo.icon, applicationInfo);
            } else if (icon instanceof AdaptiveIconDrawable) {
                Logger.debug("AppInfo getOriginalAppIcon() AdaptiveIconDrawable");
                return icon;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e, "getOriginalAppIcon Icon NameNotFoundException");
        } catch (NullPointerException e) {
            Logger.error(e, "getOriginalAppIcon Icon NPE");
        }
        return null;
    }

    /**
     * Gives null when the package is not found; isInstalled relies on this.
     */
    private static PackageInfo getPackageInfoOrNull(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return packageInfo;
    }
}
