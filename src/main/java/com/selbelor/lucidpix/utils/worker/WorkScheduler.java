/*
 * Entry points that hand background jobs to WorkManager. They cover a photo-monitor job that wakes
 * when media-store images change, an image upload gated on user consent and a remote-config
 * switch, and a depth-path upgrade. Each method builds a OneTimeWorkRequest and enqueues it
 * against the application context. The upload and depth requests are built by their worker
 * classes, and a null request means nothing is queued.
 */
package com.selbelor.lucidpix.utils.worker;

import timber.log.Timber;

import android.os.Build;
import android.provider.MediaStore;
import android.util.Pair;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.data.config.RemoteConfigManager;
import com.selbelor.lucidpix.data.preferences.AppPreferences;
import com.selbelor.lucidpix.data.preferences.SharedPrefsAppPreferences;
import com.selbelor.lucidpix.utils.ActivityLauncher;

import java.time.Duration;

public final class WorkScheduler {

  public static void scheduleMonitorWork() {
    Timber.d("Schedule monitor photo worker");
    // A content-URI trigger fires once per one-time request, so monitoring continues only if this
    // method is called again.
    OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(PhotoMonitorWorker.class);

    // The descendants flag set to true makes changes under child URIs of the images collection
    // count too; the job also waits for an unmetered network.
    Constraints.Builder constraintsBuilder = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.UNMETERED)
        .addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true);

    // The Duration overload relies on java.time, available from API 26, and this guard limits it
    // to API 28 and up. The 5-second cap bounds how long WorkManager waits after a change before
    // running the job.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      constraintsBuilder.setTriggerContentMaxDelay(Duration.ofSeconds(5));
    }

    requestBuilder.setConstraints(constraintsBuilder.build());
    // REPLACE cancels any pending request under the same unique name, so repeated calls keep a
    // single monitor job queued.
    final OneTimeWorkRequest photoWorkRequest = requestBuilder.build();
    WorkManager.getInstance(LucidPixApplication.getAppContext())
        .enqueueUniqueWork("worker_photo_monitor", ExistingWorkPolicy.REPLACE, photoWorkRequest);
  }

  public static void scheduleUpload(String shareName, String shareCategory, String selectedCategory, String selectedImgSource){
    AppPreferences prefs = new SharedPrefsAppPreferences(LucidPixApplication.getAppContext());
    boolean isGoodToUpload = RemoteConfigManager.getInstance().isImageUploadEnabled();
    // Both the user's consent and the remote switch must be on; otherwise nothing is queued.
    if (prefs.isCloudUploadAgreed() && isGoodToUpload) {
      Pair<String, String> paths = buildUploadPaths();
      OneTimeWorkRequest request = UploadImageWorker.createRequest(
          shareName,
          paths.first,
          shareCategory,
          paths.second,
          selectedCategory,
          selectedImgSource
          );
      if (request != null) {
        WorkManager.getInstance(LucidPixApplication.getAppContext()).enqueue(request);
      }
    } else {
      Timber.d("Debug build or user denied or remote denied: Skip upload image");
    }
  }

  public static void scheduleDepthUpgrade(){
    OneTimeWorkRequest depthPathUpgradeWork = DepthPathUpgradeWork.createRequest();
    if (depthPathUpgradeWork != null) {
      WorkManager.getInstance(LucidPixApplication.getAppContext()).enqueue(depthPathUpgradeWork);
    }
  }

  /**
   * Both paths share one temp base, so base "x" yields "x.jpg" for the image and "x_depth.jpg" for
   * the depth map.
   */
  private static Pair<String, String> buildUploadPaths() {
    String tmpFilePathWithoutExt = ActivityLauncher.getTempFilePathWithoutExt();
    String tmpImgPath = tmpFilePathWithoutExt + ".jpg";
    String tmpDepthPath = tmpFilePathWithoutExt + "_depth.jpg";
    return new Pair<>(tmpImgPath, tmpDepthPath);
  }
}
