package com.selbelor.lucidpix.utils.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.selbelor.util.AppStorage;
import com.selbelor.util.FileUtils;

import timber.log.Timber;

import java.io.File;

/**
 * Moves the depth maps of saved photos from the older files location (FileUtils.getFilesDepthFile)
 * to the depth directory where they are looked up now (FileUtils.getCacheDepthFile). A depth map
 * already in the depth directory is kept.
 */
public class DepthPathUpgradeWork extends Worker {

  public DepthPathUpgradeWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }

  public static OneTimeWorkRequest createRequest() {
    return new OneTimeWorkRequest.Builder(DepthPathUpgradeWork.class).build();
  }

  @NonNull
  @Override
  public Result doWork() {
    File[] photos = AppStorage.getInstance().getImagesDir().listFiles();
    int moved = 0;
    if (photos != null) {
      for (File photo : photos) {
        if (!FileUtils.isImageFile(photo) || FileUtils.isDepthImage(photo)) {
          continue;
        }
        File oldDepth = FileUtils.getFilesDepthFile(photo);
        File newDepth = FileUtils.getCacheDepthFile(photo);
        if (oldDepth.isFile() && !newDepth.exists() && FileUtils.moveFile(oldDepth, newDepth)) {
          moved++;
        }
      }
    }
    Timber.d("depth path upgrade: %d moved", moved);
    return Result.success();
  }
}
