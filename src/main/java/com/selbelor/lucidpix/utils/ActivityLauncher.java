package com.selbelor.lucidpix.utils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.util.AppStorage;

import logging.core.Logger;

/**
 * Starts activities from the application context, shows the shared progress dialog, and answers
 * the device and sign-in questions asked around those launches.
 */
public final class ActivityLauncher {

    /**
     * Starts the intent from the application context, so the caller adds NEW_TASK. A missing
     * handler or any other launch failure is logged, not thrown.
     */
    public static void launch(Intent intent) {
        try {
            LucidPixApplication.getAppContext().startActivity(intent);
        } catch (Exception e) {
            Logger.error(e, "launch failed: %s", intent);
        }
    }

    /**
     * Starts a share chooser; shareFrom and the target package are only logged.
     */
    public static void startShareActivity(Intent chooserIntent, String shareFrom, String pkg) {
        Logger.debug("startShareActivity from %s to [%s]", shareFrom, pkg);
        launch(chooserIntent);
    }

    public static ProgressDialog showProgressDialog(Context context) {
        return showProgressDialog(context, null);
    }

    /**
     * An indeterminate dialog that the user cannot cancel; an empty message shows none.
     */
    public static ProgressDialog showProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        if (!TextUtils.isEmpty(message)) {
            dialog.setMessage(message);
        }
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * The 16-hex-digit ANDROID_ID of this device and app signing key.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isSignedIn() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    /**
     * A free path in the temp directory, named by timestamp, to which the caller appends its own
     * suffix and extension: AppStorage's new temp image path without its ".jpg".
     */
    public static String getTempFilePathWithoutExt() {
        final String path = AppStorage.getInstance().newTempImageFile().getAbsolutePath();
        return path.substring(0, path.length() - ".jpg".length());
    }
}
