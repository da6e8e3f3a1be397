package com.selbelor.lucidpix.utils.worker;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.selbelor.lucidpix.utils.worker.api.WorkerApiUtils;
import com.selbelor.util.FileUtils;

import timber.log.Timber;

import java.io.File;

/**
 * First step of an upload (WorkScheduler.scheduleUpload): copies the picture and its depth map to
 * the temp paths picked for them, so the upload doesn't depend on the originals staying put, then
 * hands them to the API upload (WorkerApiUtils.enqueueUploadImage) under the picture's base name as
 * upload id (a share of the picture names it so), with the frame as frame name and the product as
 * label. The share's channel and feature come later, from the share chooser.
 */
public class UploadImageWorker extends Worker {

  private static final String KEY_IMAGE_PATH = "image_path";
  private static final String KEY_TMP_IMAGE_PATH = "tmp_image_path";
  private static final String KEY_DEPTH_PATH = "depth_path";
  private static final String KEY_TMP_DEPTH_PATH = "tmp_depth_path";
  private static final String KEY_FRAME_NAME = "frame_name";
  private static final String KEY_LABEL = "label";

  public UploadImageWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }

  /**
   * Null without a picture to upload.
   */
  @Nullable
  public static OneTimeWorkRequest createRequest(String imagePath, String tmpImagePath,
                                                 String depthPath, String tmpDepthPath,
                                                 String label, String frameName) {
    if (TextUtils.isEmpty(imagePath) || TextUtils.isEmpty(tmpImagePath)) {
      return null;
    }
    Data data = new Data.Builder()
        .putString(KEY_IMAGE_PATH, imagePath)
        .putString(KEY_TMP_IMAGE_PATH, tmpImagePath)
        .putString(KEY_DEPTH_PATH, depthPath)
        .putString(KEY_TMP_DEPTH_PATH, tmpDepthPath)
        .putString(KEY_FRAME_NAME, frameName)
        .putString(KEY_LABEL, label)
        .build();
    return new OneTimeWorkRequest.Builder(UploadImageWorker.class)
        .setInputData(data)
        .build();
  }

  @NonNull
  @Override
  public Result doWork() {
    Data input = getInputData();
    File tmpImage = new File(input.getString(KEY_TMP_IMAGE_PATH));
    if (!FileUtils.copyFile(new File(input.getString(KEY_IMAGE_PATH)), tmpImage)) {
      Timber.d("api-img UploadImageWorker: no image %s", input.getString(KEY_IMAGE_PATH));
      return Result.failure();
    }
    String tmpDepthPath = null;
    String depthPath = input.getString(KEY_DEPTH_PATH);
    String tmpDepth = input.getString(KEY_TMP_DEPTH_PATH);
    if (!TextUtils.isEmpty(depthPath) && !TextUtils.isEmpty(tmpDepth)
        && FileUtils.copyFile(new File(depthPath), new File(tmpDepth))) {
      tmpDepthPath = tmpDepth;
    }
    String uploadId = FileUtils.getBaseName(new File(input.getString(KEY_IMAGE_PATH)).getName());
    WorkerApiUtils.enqueueUploadImage(uploadId, tmpImage.getAbsolutePath(), tmpDepthPath,
        input.getString(KEY_LABEL), input.getString(KEY_FRAME_NAME), null, null);
    return Result.success();
  }
}
