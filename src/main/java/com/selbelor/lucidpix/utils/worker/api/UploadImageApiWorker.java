/*
 * A worker that uploads a downsampled image and its depth map through the image share API.
 * createUploadRequest stores the upload id, paths, label and frame name as input data, under
 * unmetered-network and battery-not-low constraints. createWork restores the retry budget
 * persisted for the upload id, then builds a chain. preparePaths checks that the image exists and
 * writes downsampled copies, named from the upload id, into the app temp directory. The resulting
 * path pair goes to the repository upload, and its first boolean becomes success, retry, or
 * failure. Any error along the chain, including a missing source image, ends as failure with no
 * retry.
 */
package com.selbelor.lucidpix.utils.worker.api;

import timber.log.Timber;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.data.repository.image.ImageShareApi;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.util.AppStorage;
import com.selbelor.util.FileUtils;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.File;
import java.util.concurrent.ExecutionException;

/**
 * Worker to upload image to cloud.
 */
public class UploadImageApiWorker extends RxWorker {
  private static final String KEY_UPLOAD_ID = "upload_Id";
  private static final String KEY_IMG_PATH = "image_path";
  private static final String KEY_DEPTH_PATH = "depth_path";
  private static final String KEY_LABEL = "label";
  private static final String KEY_FRAME_NAME = "frame_name";

  private final ImageShareApi repository;
  /**
   * Overwritten in createWork from the persisted budget.
   */
  private int mRetryCount = 3;

  public UploadImageApiWorker(@NonNull Context context,
                              @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
    RepositoryFactory repositoryFactory = RepositoryFactory.getInstance(context);
    repository = repositoryFactory.getImageShareApi();
  }

  @NonNull
  private Result handleUploadResult(String uploadId, Boolean aBoolean) throws Exception {
    if (aBoolean) {
      Timber.d("api-img:%s success", "UploadImageApiWorker");
      return ListenableWorker.Result.success();
    }
    // The budget counts down 3, 2, 1, 0 across runs and then fails. The key prefix differs from
    // the update worker's, so upload and update budgets for one id are independent.
    if (mRetryCount > 0) {
      mRetryCount--;
      MmkvStore.getInstance();
      if (!TextUtils.isEmpty(uploadId)) {
        MmkvStore.getDefaultStore().putInt("key_upload_image_id_" + uploadId, mRetryCount);
      }
      Timber.d("api-img:%s mRetryCount:%d", "UploadImageApiWorker", mRetryCount);
      return ListenableWorker.Result.retry();
    } else {
      Exception exception = new Exception("api-img UploadImageWorker: retry 3 times failed");
      Timber.e(exception);
      return Result.failure();
    }
  }

  /**
   * Errors, such as the "no image" error from preparePaths or an upload exception, end in failure
   * without consuming the retry budget.
   */
  private static Result handleUploadError(@NonNull Throwable throwable) throws Exception {
    Timber.e(throwable, "UploadImageApiWorker");
    return Result.failure();
  }

  @NonNull
  public static OneTimeWorkRequest createUploadRequest(String uploadId,
                                                       String imagePath,
                                                       String depthPath,
                                                       String label,
                                                       String frameName) {
    Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.UNMETERED)
        .setRequiresBatteryNotLow(true)
        .build();
    Data data = new Data.Builder()
        .putString(KEY_UPLOAD_ID, uploadId)
        .putString(KEY_IMG_PATH, imagePath)
        .putString(KEY_DEPTH_PATH, depthPath)
        .putString(KEY_LABEL, label)
        .putString(KEY_FRAME_NAME, frameName)
        .build();
    return new OneTimeWorkRequest.Builder(UploadImageApiWorker.class)
        .setInputData(data)
        .setConstraints(constraints)
        .build();
  }

  private Observable<Boolean> uploadImage(String uploadId,
                        String label,
                        String frameName,
                        Pair<String, String> paths) throws Exception {
    // paths.first is the downsampled image and paths.second the downsampled depth map. Either can
    // be null when prepareImage produced no file, including a decode failure of an existing image.
    return repository.uploadImage(uploadId, paths.first, paths.second, label, frameName);
  }

  /**
   * Prepare image.
   * @return down-sampled image file, or null.
   */
  @Nullable
  private File prepareImage(String sourcePath, String filename) {
    // An empty source path returns null instead of an error, so a missing depth path just leaves
    // the depth entry of the pair null.
    if (TextUtils.isEmpty(sourcePath)
        || TextUtils.isEmpty(filename)) {
      return null;
    }
    // CENTER_INSIDE with a 360x640 override scales the image to fit inside that box while keeping
    // its aspect ratio. For example, 3000x4000 scales by min(360/3000, 640/4000) = 0.12 to about
    // 360x480. dontTransform skips crop and fit transformations, and DiskCacheStrategy.NONE keeps
    // the one-off decode out of Glide's disk cache.
    FutureTarget<Bitmap> futureTarget = Glide.with(getApplicationContext())
        .asBitmap()
        .load(sourcePath)
        .apply(((RequestOptions) RequestOptions.overrideOf(360, 640).downsample(DownsampleStrategy.CENTER_INSIDE).dontTransform()).diskCacheStrategy(DiskCacheStrategy.NONE))
        .submit();

    // Example: upload id "u1" gives "ds-u1.jpg" and "ds-u1_depth.jpg"; retries of the same upload
    // reuse these names.
    final String downsampleFilename = "ds-" + filename;
    File dsFile = new File(AppStorage.getInstance().getTempDir(), downsampleFilename);
    try {
      // get() blocks until the decode finishes. Failures are only logged, and the existence check
      // below decides the result.
      Bitmap newBitmap = futureTarget.get();
      BitmapUtils.saveBitmap(newBitmap, dsFile);
      Timber.d("prepare image: %s", dsFile.getAbsolutePath());
    } catch (ExecutionException | InterruptedException ex) {
      Timber.d(ex);
    } finally {
      // The finally block releases the Glide target whether or not the decode succeeded.
      Glide.with(getApplicationContext()).clear(futureTarget);
    }

    if (dsFile.exists()) {
      return dsFile;
    }
    return null;
  }

  private void preparePaths(String imagePath, String imageName,
                            String depthPath, String depthName,
                            SingleEmitter<Pair<String, String>> emitter) throws Exception {
    // Only the original image is required; a missing image makes the Single fail, which
    // onErrorReturn turns into failure.
    if (!FileUtils.fileExists(imagePath)) {
      emitter.onError(new IllegalArgumentException("no image"));
      return;
    }

    // Down sample the image.
    File downSampleImageFile = prepareImage(imagePath, imageName);
    File downSampleDepthFile = prepareImage(depthPath, depthName);
    String downSampleImagePath = null;
    if (downSampleImageFile != null) {
      downSampleImagePath = downSampleImageFile.getAbsolutePath();
    }
    String absoluteDepthPath = null;
    if (downSampleDepthFile != null) {
      absoluteDepthPath = downSampleDepthFile.getAbsolutePath();
    }

    // The pair may hold nulls; the upload receives it as is.
    emitter.onSuccess(new Pair<>(downSampleImagePath, absoluteDepthPath));
  }

  /**
   * The Single is converted to an Observable so flatMap can chain the repository's Observable.
   * firstOrError then keeps only the first upload result, and an upload that completes without
   * emitting ends as failure.
   */
  @NonNull
  @Override
  public Single<Result> createWork() {
    // Fetch param.
    String uploadId = getInputData().getString(KEY_UPLOAD_ID);
    MmkvStore.getInstance();
    // Restores the budget stored for this upload id, with 3 when nothing has been stored yet.
    mRetryCount = MmkvStore.getDefaultStore().getInt("key_upload_image_id_" + uploadId, 3);

    String imagePath = getInputData().getString(KEY_IMG_PATH);
    // Temp file names derive from the upload id, so two uploads with different ids don't share
    // files.
    String imageName = uploadId + ".jpg";
    String depthPath = getInputData().getString(KEY_DEPTH_PATH);
    String depthName = uploadId + "_depth.jpg";
    String label = getInputData().getString(KEY_LABEL);
    String frameName = getInputData().getString(KEY_FRAME_NAME);
    Timber.d("api-img:%s createWork: upload_id: [%s]; downSampleImagePath [%s]",
        "UploadImageApiWorker", uploadId, imagePath);

    // Do work.
    // Preparing image for later.
    return Single.create((SingleOnSubscribe<Pair<String, String>>)
        emitter -> preparePaths(imagePath, imageName, depthPath, depthName, emitter))
        // Upload image.
        .toObservable().flatMap(pathPair -> uploadImage(uploadId, label, frameName, pathPair))
        .firstOrError()
        // Handling the result.
        .map(b -> this.handleUploadResult(uploadId, b))
        .onErrorReturn(e -> handleUploadError(e));
  }
}
