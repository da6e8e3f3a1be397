/*
 * A WorkManager worker that sends the share channel and feature of an uploaded image to the image
 * share API. createUpdateRequest packs the three strings into input data, under unmetered-network
 * and battery-not-low constraints. createWork reads them back, restores the remaining retry budget
 * from MMKV keyed by upload id, calls the repository, and maps its first boolean to success,
 * retry, or failure. The budget is persisted because WorkManager creates a new worker instance for
 * each run, so the field alone would start at 3 every time.
 */
package com.selbelor.lucidpix.utils.worker.api;

import timber.log.Timber;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.data.repository.image.ImageShareApi;

import io.reactivex.Single;

/**
 * Worker to update info of uploaded image.
 */
public class UpdateImageApiWorker extends RxWorker {

  private static final String KEY_UPLOAD_ID = "key_upload_id";
  private static final String KEY_SHARE_CHANNEL = "key_share_channel";
  private static final String KEY_FEATURE = "key_feature";

  private final ImageShareApi repository;
  /**
   * The initial value is overwritten in createWork from the persisted budget.
   */
  private int mRetryCount = 3;

  public UpdateImageApiWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
    RepositoryFactory repositoryFactory = RepositoryFactory.getInstance(context);
    repository = repositoryFactory.getImageShareApi();
  }

  @NonNull
  private Result handleUpdateResult(String uploadId, Boolean aBoolean) throws Exception {
    if (aBoolean) {
      Timber.d("api-img:%s success", "UpdateImageApiWorker");
      return ListenableWorker.Result.success();
    }
    // Trace with a fresh budget of 3: successive false results store 2, 1 and 0, each returning
    // retry, and the next false with 0 returns failure. That allows up to four calls in total.
    // With an empty upload id nothing is saved.
    if (mRetryCount > 0) {
      mRetryCount--;
      MmkvStore.getInstance();
      if (!TextUtils.isEmpty(uploadId)) {
        MmkvStore.getDefaultStore().putInt("key_update_image_id_" + uploadId, mRetryCount);
      }
      Timber.d("api-img:%s mRetryCount:%d", "UpdateImageApiWorker", mRetryCount);
      return ListenableWorker.Result.retry();
    } else {
      Exception exception = new Exception(String.format("api-img::%s : retry 3 times failed", "UpdateImageApiWorker"));
      Timber.e(exception, "%s retry fail", "UpdateImageApiWorker");
      return Result.failure();
    }
  }

  /**
   * An error in the stream, unlike a false result, ends the work at once with no retry.
   */
  private static Result handleUpdateError(@NonNull Throwable throwable) throws Exception {
    Timber.e(throwable, "api-img %s", "UpdateImageApiWorker");
    return Result.failure();
  }

  @NonNull
  public static OneTimeWorkRequest createUpdateRequest(String uploadId,
                                                       String shareChannel,
                                                       String feature) {
    Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.UNMETERED)
        .setRequiresBatteryNotLow(true)
        .build();
    Data data = new Data.Builder()
        .putString(KEY_UPLOAD_ID, uploadId)
        .putString(KEY_SHARE_CHANNEL, shareChannel)
        .putString(KEY_FEATURE, feature)
        .build();
    // No backoff is set here, so retries use WorkManager's default backoff policy.
    return new OneTimeWorkRequest.Builder(UpdateImageApiWorker.class)
        .setInputData(data)
        .setConstraints(constraints)
        .build();
  }

  /**
   * firstOrError takes only the first emitted boolean. A stream that completes without emitting
   * becomes an error and ends as failure through handleUpdateError.
   */
  @NonNull
  @Override
  public Single<Result> createWork() {
    // Fetch param.
    String uploadId = getInputData().getString(KEY_UPLOAD_ID);
    MmkvStore.getInstance();
    // The key is per upload id with a default of 3, so each upload id has its own budget across
    // runs.
    mRetryCount = MmkvStore.getDefaultStore().getInt("key_update_image_id_" + uploadId, 3);

    String shareChannel = getInputData().getString(KEY_SHARE_CHANNEL);
    String feature = getInputData().getString(KEY_FEATURE);
    Timber.d("api-img:%s createWork: upload_id: [%s]; shareChannel [%s],feature [%s]",
        "UpdateImageApiWorker", uploadId, shareChannel, feature);

    // Do work.
    return repository.updateShareInfo(uploadId, shareChannel, feature).firstOrError()
        .map(b -> this.handleUpdateResult(uploadId, b))
        .onErrorReturn(e -> handleUpdateError(e));
  }
}
