package com.selbelor.lucidpix.utils.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import timber.log.Timber;

/**
 * Runs when the images in shared storage changed (WorkScheduler.scheduleMonitorWork): offers the
 * latest photo to Convert3dNotifier, then schedules itself again, since a content trigger fires once.
 */
public class PhotoMonitorWorker extends Worker {

  /** The analytics source of notifications for a photo found through the media store. */
  public static final int SOURCE_MEDIA_STORE = 2;

  public PhotoMonitorWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @NonNull
  @Override
  public Result doWork() {
    try {
      boolean sent = new Convert3dNotifier(SOURCE_MEDIA_STORE).sendConvertNotification(null);
      Timber.d("photo monitor work, notified: %b", sent);
    } catch (Exception e) {
      Timber.e(e, "photo monitor work");
    } finally {
      WorkScheduler.scheduleMonitorWork();
    }
    return Result.success();
  }
}
