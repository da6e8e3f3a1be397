package com.selbelor.lucidpix.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builders and ids for the message notifications FCMService posts. Ids start above the fixed ids
 * other notifiers use (3 convert, 4 promo, 5 monitor), so a message never replaces one of those.
 */
public final class NotificationHelper {

    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 100000) + 100);

    private NotificationHelper() {
    }

    /**
     * A high-priority builder on the given channel with the app's icon, colour and name as title.
     */
    public static NotificationCompat.Builder createBuilder(Context context, String channelId) {
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_icon_notification)
                .setColor(ResourcesCompat.getColor(context.getResources(), R.color.lucid_bright_blue, null))
                .setContentTitle(context.getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_HIGH);
    }

    /**
     * A fresh id on every call, so message notifications stack.
     */
    public static int nextNotificationId() {
        return lastId.incrementAndGet();
    }

    /**
     * Loads the image and posts the notification under the id with the image as large icon; when
     * the image can't be loaded it is posted without one.
     */
    public static void notifyWithImage(NotificationCompat.Builder builder, String imageUrl, int notificationId) {
        Context context = LucidPixApplication.getContext();
        Glide.with(context).asBitmap().load(imageUrl)
                .format(DecodeFormat.PREFER_RGB_565)
                .into(new LargeIconTarget(builder, context, notificationId));
    }

    /**
     * Posts the builder's notification once the large icon is loaded (or failed to load).
     */
    public static class LargeIconTarget extends CustomTarget<Bitmap> {
        private final NotificationCompat.Builder builder;
        private final Context context;
        private final int notificationId;

        public LargeIconTarget(NotificationCompat.Builder builder, Context context, int notificationId) {
            this.builder = builder;
            this.context = context;
            this.notificationId = notificationId;
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            builder.setLargeIcon(resource);
            NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
        }
    }
}
