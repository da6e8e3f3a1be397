package com.selbelor.lucidpix.notification;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;

/**
 * The notification MediaMonitorService shows while it is briefly in the foreground. It goes to the
 * "3D Convert" channel, the channel of the notifications the watch leads to.
 */
public final class ForegroundNotifier {

    private ForegroundNotifier() {
    }

    public static Notification createNotification() {
        Context context = LucidPixApplication.getAppContext();
        return new NotificationCompat.Builder(context, "3D Convert")
                .setSmallIcon(R.drawable.ic_icon_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.noti_media_monitor_running))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
    }
}
