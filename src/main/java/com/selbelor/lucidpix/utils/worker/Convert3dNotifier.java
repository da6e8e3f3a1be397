/*
 * Decides whether to post a high-priority notification that invites the user to turn a photo into
 * 3D, and posts it when allowed. The constructor captures the application context and makes sure a
 * default Firebase app exists before any remote-config reads. sendConvertNotification picks a
 * target image, loads a thumbnail for it through Glide, then runs it past a series of gates: the
 * remote-config switch, an unchanged-photo check, a minimum gap between notifications, and a daily
 * count cap. All gate state is persisted in the MMKV store. Only when every gate passes does it
 * build a notification whose tap opens the community screen, carrying follow-up intents for the
 * main and edit screens.
 */
package com.selbelor.lucidpix.utils.worker;

import timber.log.Timber;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.FutureTarget;
import com.google.firebase.FirebaseApp;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.config.RemoteConfigManager;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.ui.community.CommunityActivity;
import com.selbelor.lucidpix.ui.edit.EditActivity;
import com.selbelor.lucidpix.ui.main.MainActivity;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;
import com.selbelor.util.MediaUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class Convert3dNotifier {

  private Context context;
  /**
   * Reported as the "source" parameter of the analytics event logged when a notification is
   * actually sent.
   */
  private int source = 0;

  public Convert3dNotifier(int source) {
    this.source = source;
    context = LucidPixApplication.getAppContext();
    // FirebaseApp.getInstance throws when no default app has been initialized, so the catch branch
    // is the usual path that performs initialization; the null check only covers a null return.
    try {
      FirebaseApp firebaseApp = FirebaseApp.getInstance();
      if (firebaseApp == null) {
        Timber.d("Init FirebaseApp if needed.");
        FirebaseApp.initializeApp(context);
      }
    } catch (Exception ex) {
      FirebaseApp.initializeApp(context);
    }
  }

  /**
   * Send convert notification for 3D use image.
   *
   * @return whether the notification was sent.
   */
  public boolean sendConvertNotification(String imagePath) {
    boolean needNotify = false;
    String targetPath = "";
    // An empty path means fall back to the newest photo on the device. A photo outside the known
    // camera folders leaves targetPath empty and is only logged to analytics, so no notification
    // follows.
    if (TextUtils.isEmpty(imagePath)) {
      MediaUtils.RecentPhoto recentPhoto = MediaUtils.getLastPhoto(context);
      if (recentPhoto != null) {
        Set<String> cameraFolders = new HashSet<>(Arrays.asList(MediaUtils.CAMERA_FOLDERS));
        if (cameraFolders.contains(recentPhoto.folderName)) {
          targetPath = recentPhoto.path;
        } else {
          Bundle params = new Bundle();
          params.putString("item_name", recentPhoto.folderName);
          AnalyticsHub.logEventWithParams("photo_monitor_other_app", params);
        }
      }
    } else {
      targetPath = imagePath;
    }

    // Get bitmap for notification.
    Bitmap bitmap = null;
    FutureTarget<Bitmap> futureTarget = null;
    // submit().get() blocks the calling thread until decoding finishes, so this method must run
    // off the main thread. RGB_565 uses 2 bytes per pixel instead of 4, which is enough for a
    // large icon. Any load failure returns false here, before the remote-config and throttling
    // checks run, so none of the stored counters change.
    try {
      futureTarget = Glide.with(context)
          .asBitmap()
          .load(targetPath)
          .format(DecodeFormat.PREFER_RGB_565)
          .submit();
      bitmap = futureTarget.get();
    } catch (Exception ex) {
      Glide.with(context).clear(futureTarget);
      return false;
    }

    if (!RemoteConfigManager.getInstance().isConvert3dEnabled()) {
      needNotify = false;
      Timber.d("Failed to send 3D convert Notification, cause by 3D Photo disabled!");
    } else {
      if (TextUtils.isEmpty(targetPath)) {
        needNotify = false;
        Timber.d("There is no latest photo in album");
      } else {
        // Latest image changed?
        MmkvStore.getInstance();
        // Compares against the last path that produced a notification, so the same photo never
        // triggers twice in a row.
        if (!targetPath.equals(MmkvStore.getDefaultStore().getString("key_latest_img_url", ""))) {
          // Filter logic
          // - convert3d noti limit: max times per day & duration between 2 consecutive notifications.
          MmkvStore.getInstance();
          // This timestamp is in seconds, like current below, and the configured minutes are
          // converted to seconds. Example: 30 minutes gives 1800; a send allowed at t=1000 sets
          // the next allowed time to 2800.
          long nextConvertTs = MmkvStore.getDefaultStore()
              .decodeLong("key_next_convert_3d_photo_ts");
          // limit 3 times per day and duration between 2 consecutive notifications
          long duration = RemoteConfigManager.getInstance()
              .remoteConfig.getLong("regular_check_album_duration_minutes") * 60;

          long current = System.currentTimeMillis() / 1000;
          // A stored zero is treated as no earlier notification, so the first pass just opens the
          // gap window.
          if (0 != nextConvertTs) {
            // The comparison is strict, so a call at exactly nextConvertTs is still blocked. The
            // window is advanced here, before the daily cap is checked, so an attempt later
            // stopped by the cap still pushes the next allowed time forward.
            if (current - nextConvertTs > 0) {
              // UPDATE - next convert timestamp
              MmkvStore.getInstance();
              MmkvStore.setNextConvert3dPhotoTs(current + duration);
            } else {
              needNotify = false;
              Timber.d("Failed to send 3D convert Notification, cause by less than duration:" + duration);
              reportSkipReason("time_dur_too_short");
              Timber.d("Ignore to send convert 3D photo notification.");
              Glide.with(context).clear(futureTarget);
              return false;
            }
          } else {
            // FIRST - next convert timestamp
            MmkvStore.getInstance();
            MmkvStore.setNextConvert3dPhotoTs(current + duration);
          }

          // To log the noti counts and day.
          MmkvStore.getInstance();
          // Unlike nextConvertTs, this value is in milliseconds. It holds the end of a rolling
          // 24-hour window, not a calendar day. Example: a first send at T sets the end to T +
          // 86,400,000; the first call after that resets the count to 0.
          long notiDay = MmkvStore.getDefaultStore().decodeLong("key_noti_convert_3d_day");
          if (0 != notiDay) {
            if (System.currentTimeMillis() - notiDay > 0) {
              // RESET DAY: MmkvStore
              MmkvStore.getInstance();
              MmkvStore.setNotiConvert3dDay(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));
              MmkvStore.getInstance();
              MmkvStore.setNotiConvert3dTimesDaily(0);
            } else {
              // HIT RATE
              MmkvStore.getInstance();
              // Because the count is incremented below only after every gate passes, counts 0, 1
              // and 2 go through and the fourth attempt within one window stops here.
              if (MmkvStore.getNotiConvert3dTimesDaily() >= 3) {
                needNotify = false;
                Timber.d("Failed to send 3D convert Notification, cause by daily times");
                reportSkipReason("daily_times_hit");
                Timber.d("Ignore to send convert 3D photo notification.");
                Glide.with(context).clear(futureTarget);
                return false;
              }
            }
          } else {
            MmkvStore.getInstance();
            MmkvStore.setNotiConvert3dDay(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));
          }

          // RATE STATS
          // UPDATE - Rate stats
          MmkvStore.getInstance();
          // The count and the latest path are updated before the notification is built, and only
          // on this fully passing path.
          MmkvStore.setNotiConvert3dTimesDaily(MmkvStore.getNotiConvert3dTimesDaily() + 1);

          // UPDATE - Latest path
          MmkvStore.getInstance();
          // Storing the path here is what lets the check above reject this same photo on the next
          // call.
          MmkvStore.getDefaultStore().putString("key_latest_img_url", targetPath);
          needNotify = true;
        } else {
          needNotify = false;
          Timber.d("There is no new photo.");
        }
      }
    }

    if (needNotify) {
      // The tap opens CommunityActivity in a fresh task, clearing the existing one. The
      // MainActivity and EditActivity intents travel in extra_next_intents for the receiving
      // screen to use, and the edit intent carries the image path. With request code 1 and
      // FLAG_UPDATE_CURRENT, a later notification rewrites the extras of the existing
      // PendingIntent, so the newest path wins.
      Intent intent = new Intent(context, CommunityActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      intent.putExtra("extra_source", 11);
      ArrayList<Intent> intents = new ArrayList<>();
      Intent i = new Intent(context, MainActivity.class);
      i.putExtra("extra_source", 11);
      intents.add(i);
      Intent editIntent = new Intent(context, EditActivity.class);
      editIntent.putExtra("extra_source", 11);
      editIntent.putExtra("extra_img_path", targetPath);
      intents.add(editIntent);
      intent.putParcelableArrayListExtra("extra_next_intents", intents);
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      // On Android 8 and later, the notification appears only if a channel with this id has been
      // created.
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "3D Convert")
          .setSmallIcon(R.drawable.ic_icon_notification)
          .setColor(ResourcesCompat.getColor(context.getResources(), R.color.lucid_bright_blue, null))
          .setLargeIcon(bitmap)
          .setContentTitle(RemoteConfigManager.getInstance().remoteConfig.getString("regular_check_album_noti_title"))
          .setContentText(RemoteConfigManager.getInstance().remoteConfig.getString("regular_check_album_noti_subtitle"))
          .setPriority(NotificationCompat.PRIORITY_HIGH)
          .setContentIntent(pendingIntent)
          .setAutoCancel(true);

      NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
      // The fixed id 3 means a new post replaces an earlier convert notification that is still
      // showing.
      notificationManager.notify(3, notificationBuilder.build());
      Timber.d("Send 3D Convert notification...");
      Bundle params = new Bundle();
      params.putInt("source", source);
      AnalyticsHub.logEventWithParams("noti_regular_3d_convert_send", params);
    } else {
      Timber.d("Ignore to send convert 3D photo notification.");
    }

    // Releases the Glide target; each early return after loading clears it the same way.
    Glide.with(context).clear(futureTarget);
    return needNotify;
  }

  /**
   * Report the reason why the noti is skipped.
   *
   * @param errMsg skip reason.
   */
  private static void reportSkipReason(String errMsg) {
    // All skip reasons share the "photo_monitor_reason" event and are told apart only by
    // "error_msg".
    Bundle params = new Bundle();
    params.putString("error_msg", errMsg);
    AnalyticsHub.logEventWithParams("photo_monitor_reason", params);

  }
}
