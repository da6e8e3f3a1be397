package com.selbelor.lucidpix.utils.worker.api;

import timber.log.Timber;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkManager;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.data.config.RemoteConfigManager;
import com.selbelor.lucidpix.data.preferences.AppPreferences;
import com.selbelor.lucidpix.data.preferences.SharedPrefsAppPreferences;

/**
 * Chain works to execute.
 */
public final class WorkerApiUtils {

  /**
   * Replace the . to _.
   */
  private static String sanitizeChannel(String channel) {
    // Dots become underscores, e.g. "a.b.c" becomes "a_b_c". Null or empty is returned unchanged.
    if (!TextUtils.isEmpty(channel) && channel.contains(".")) {
      return channel.replace(".", "_");
    }
    return channel;
  }

  /**
   * Update image info after sharing.
   * (Share channel, feature)
   * @param uploadId id of the uploaded image.
   * @param shareChannel channel share to.
   * @param feature feature share from.
   */
  public static void enqueueImageUpdate(String uploadId,
                                        String shareChannel,
                                        String feature) {
    // Create request.
    OneTimeWorkRequest updateRequest = createUpdateRequest(uploadId, shareChannel, feature);
    if (updateRequest == null) {
      return;
    }

    // Execute.
    WorkManager.getInstance(LucidPixApplication.getAppContext()).enqueue(updateRequest);
    Timber.d("api-img:addImageUploadWork enqueue");
  }

  /**
   * Upload the image.
   * @param uploadId id for this image.
   * @param imagePath image path.
   * @param depthPath depth image path.
   * @param label image category chosen by user.
   * @param frameName image frame name.
   * @param shareChannel channel share to.
   * @param feature feature share from.
   */
  public static void enqueueUploadImage(String uploadId,
                                        String imagePath,
                                        String depthPath,
                                        String label,
                                        String frameName,
                                        String shareChannel,
                                        String feature) {
    Timber.d("api-img:%s.addImageUploadWork frameName[%s]", "WorkerApiUtils", frameName);
    AppPreferences prefs = new SharedPrefsAppPreferences(LucidPixApplication.getAppContext());
    boolean isGoodToUpload = RemoteConfigManager.getInstance().isImageUploadEnabled();
    // The upload is gated on both user consent and remote config; otherwise it only logs.
    if (prefs.isCloudUploadAgreed() && isGoodToUpload) {
      // Create request.
      OneTimeWorkRequest updateApiImageRequest = UploadImageApiWorker.createUploadRequest(
          uploadId, imagePath, depthPath, label, frameName);
      // With neither channel nor feature, only the upload runs. Otherwise the update is chained
      // after the upload, and WorkManager runs a chained request only after the one before it
      // succeeds.
      if (TextUtils.isEmpty(shareChannel) && TextUtils.isEmpty(feature)) {
        // Execute. (upload only)
        Timber.d("api-img upload merely");
        WorkManager.getInstance(LucidPixApplication.getAppContext()).enqueue(updateApiImageRequest);
      } else {
        // Execute. (upload image then update channel and feature)
        Timber.d("api-img upload & update");
        // Null for an empty uploadId, so the upload is enqueued alone.
        OneTimeWorkRequest updateImageRequest = createUpdateRequest(uploadId, shareChannel, feature);
        WorkContinuation workContinuation = WorkManager.getInstance(LucidPixApplication.getAppContext())
            .beginWith(updateApiImageRequest);
        if (updateImageRequest != null) {
          workContinuation.then(updateImageRequest).enqueue();
        } else {
          workContinuation.enqueue();
        }
      }
      Timber.d("api-img uploadImageApi enqueue");
    } else {
      Timber.d("Debug build or user denied or remote denied: Skip upload apiImage");
    }
  }

  @Nullable
  private static OneTimeWorkRequest createUpdateRequest(String uploadId,
                                                        String shareChannel,
                                                        String feature){
    // No update is possible without an upload id.
    if (TextUtils.isEmpty(uploadId)) {
      return null;
    }

    AppPreferences prefs = new SharedPrefsAppPreferences(LucidPixApplication.getAppContext());
    boolean isGoodToUpload = RemoteConfigManager.getInstance().isImageUploadEnabled();
    // The same consent and remote check as for upload, so a direct enqueueImageUpdate is gated
    // too.
    if (prefs.isCloudUploadAgreed() && isGoodToUpload) {
      String updatedChannel = sanitizeChannel(shareChannel);
      Timber.d("img-api shareChannel[%s]", updatedChannel);
      return UpdateImageApiWorker.createUpdateRequest(uploadId, updatedChannel, feature);
    } else {
      Timber.d("Debug build or user denied or remote denied: Skip update-image");
      return null;
    }
  }
}
