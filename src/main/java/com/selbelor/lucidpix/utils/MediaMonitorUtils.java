package com.selbelor.lucidpix.utils;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.selbelor.lucidpix.service.MediaMonitorService;

import logging.core.Logger;

/**
 * Starts the new-photo watch, MediaMonitorService. It is started as a foreground service, since
 * from Android 8 on a background app may start no other kind; the service calls startForeground
 * as soon as it is created.
 */
public final class MediaMonitorUtils {

    public static void start(Context context) {
        Logger.debug("start media monitor", new Object[0]);
        Intent intent = new Intent(context, MediaMonitorService.class);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * The service asks to be restarted when killed (START_STICKY); when it is destroyed all the same,
     * the watch is started again.
     */
    public static void onMonitorDestroyed(Context context) {
        Logger.debug("media monitor destroyed, restarting", new Object[0]);
        start(context);
    }
}
