/*
 * Turns a photo into a glTF mesh asset for a scene view, using RxJava pipelines that run on the
 * computation scheduler and report back on the UI thread. loadPhoto either forwards an rgb/depth
 * pair to process3dPreview or loads a prebuilt glTF file directly. process3dPreview sizes the
 * bitmaps with PreviewSizeCalculator from values the previous run stored in preferences, loads
 * both images, generates the mesh natively and writes the new width and cost time back, so each
 * run tunes the next. The timing fields are shared between the pipeline stages and the error and
 * analytics handlers. Subclasses supply completeElapsedProgress and onDepthSaved.
 */
package com.selbelor.lucidpix.ui.base.scene;

import timber.log.Timber;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.util.Size;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.config.MeshConfig;
import com.selbelor.lucidpix.data.preferences.AppPreferences;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.data.preferences.SharedPrefsAppPreferences;
import com.selbelor.lucidpix.model.photo.GltfPhoto;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.base.progress.ElapsedProgressPresenter;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.lucidpix.utils.ImageUtils;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;
import com.selbelor.meshgeneratorlib.GLTFAsset;
import com.selbelor.meshgeneratorlib.MeshInpainter;
import com.selbelor.meshgeneratorlib.MeshSession;
import com.selbelor.meshgeneratorlib.bitmap.MatBitmapUtils;
import com.selbelor.util.AppStorage;
import com.selbelor.util.FileUtils;
import com.selbelor.util.ScreenUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.opencv.core.Mat;
import com.selbelor.util.MediaUtils;
import com.selbelor.lucidpix.LucidPixApplication;

public abstract class MeshGenPresenter<V extends SceneContract.SceneView> extends ElapsedProgressPresenter<V>
    implements SceneContract.ScenePresenter<V> {

  /**
   * Load and generation durations in milliseconds for the current preview run; process3dPreview
   * sets all three to -1 so a timeout message shows which stage never finished.
   */
  private long depthLoadTime = 0;
  private long rgbLoadTime = 0;
  /**
   * Written by generateMesh on a worker thread and read later by onPreviewGenerated and
   * logMeshGenerate after the pipeline has moved to the UI thread.
   */
  private long costTime = 0;

  public MeshGenPresenter(io.reactivex.disposables.CompositeDisposable disposables, SchedulerProvider helper) {
    super(disposables, helper);
  }

  /**
   * Returns without doing anything when no view is attached, since every later step reads the
   * view's context or calls back into it.
   */
  @SuppressWarnings("unchecked") @Override public final void loadPhoto(IPhoto photo) {
    if (!isViewAttached2()) {
      Timber.d("process3dPhoto: view is not ready");
      return;
    }

    // type 1: rgb + depth pair, type 3: prebuilt glTF file
    if (photo.getType() == 1) {
      Timber.d("process3dPhoto: basic");
      //noinspection unchecked
      process3dPreview(photo.getRgbPath(), photo.getDepthPath());
    } else if (photo.getType() == 3) {
      // Type 3 is treated as a GltfPhoto, so the cast throws a ClassCastException if another
      // IPhoto implementation reports that type.
      final GltfPhoto gltfPhoto = (GltfPhoto) photo;

      view.showProgress();
      // zip delivers the asset only after the progress observable has also emitted, and passAsset
      // then drops the progress value. The timeout is three times the parent's expected duration;
      // doOnTerminate refreshes the view before the success or error handler runs, and bindMeshGen
      // runs after either.
      Disposable disposable =
          Observable.zip(Observable.create((ObservableOnSubscribe<GLTFAsset>) emitter -> loadGltfAsset(gltfPhoto, emitter)),
              attachProgressElapsed(),
              MeshGenPresenter::passAsset)
              .subscribeOn(helper.computation())
              .timeout(super.getExpectedDurationMs() * 3, TimeUnit.MILLISECONDS, helper.computation())
              .observeOn(helper.ui())
              .doOnTerminate(this::onPhotoStart)
              .doOnComplete(this::onPhotoDone)
              .doAfterTerminate(this::bindMeshGen)
              .subscribe(this::showAsset, this::onPhotoError);
      disposables.add(disposable);
    } else {
      Timber.d("process3dPhoto: not GLTF");
    }
  }

  @Override
  public final <T> void process3dPreview(T rgbSrc, T depthSrc) {
    if (!isViewAttached2()) {
      Timber.d("process3dPreview: view is not ready");
      return;
    }

    // The existence check applies only when both sources are file paths, so resource IDs skip it.
    // A missing file shows an empty asset and returns before any progress is shown.
    if ((rgbSrc instanceof String && depthSrc instanceof String)
        && (!FileUtils.fileExists((String) rgbSrc) || !FileUtils.fileExists((String) depthSrc))) {
      view.showAsset(null);
      Timber.d("process3dPreview: path invalid");
      return;
    }

    // For source types that are neither a path nor a resource ID, getTargetSize returns
    // Integer.MAX_VALUE sides, so the calculator then limits the width by the screen alone.
    final int screenWidth = ScreenUtils.getScreenWidth(view.getContext());
    final Size imageSize = getTargetSize(rgbSrc);

    // The last run's widths and time are read here, before resetPreviewConfig clears them on
    // subscribe. They drive the sizing and are also reported in the analytics event.
    final AppPreferences appPrefs =
        new SharedPrefsAppPreferences(view.getContext().getApplicationContext());
    final int lastMeshWidth = appPrefs.getMeshGenerateImageWidth();
    final int lastDepthWidth = appPrefs.getMeshGenerateDepthWidth();
    final long lastMeshGenTime = appPrefs.getMeshGenerateTime();
    // Example: a last width of 720 and a last time of 1500 ms step up to 900, while a stored time
    // of -1 (timeout) drops 720 to 540. Any result is capped at the preset at or below the smaller
    // of the image width and the screen width, with the screen capped at 1440. The depth map is
    // always requested at width 512.
    final ViewerSizing sizeCal =
        new PreviewSizeCalculator(imageSize.getWidth(), screenWidth, lastMeshWidth,
            lastMeshGenTime);
    sizeCal.calculate();

    final Size preferSize = sizeCal.getPreferSize();
    final Size maxSize = sizeCal.getMaxSize();
    Timber.d("Prefer Size: (%s), (%s)", preferSize.toString(), maxSize.toString());

    view.showProgress();

    final long startTime = System.currentTimeMillis();
    rgbLoadTime = depthLoadTime = costTime = -1L;

    // timestamp records the arrival time in milliseconds, and onRgbLoaded subtracts startTime from
    // it to get the load duration.
    final Observable<Bitmap> rgbLoadRx =
        loadBitmap(rgbSrc, preferSize.getWidth(), preferSize.getHeight())
            .timestamp()
            .map(brgb -> onRgbLoaded(startTime, brgb));

    // The depth load is explicitly moved to the io scheduler; its duration is measured the same
    // way as for the rgb image.
    final Observable<Bitmap> depthLoadRx =
        loadBitmapOnIo(depthSrc, maxSize.getWidth(), maxSize.getHeight())
            .timestamp()
            .map(d -> onDepthLoaded(startTime, d));

    // zip calls genMeshRx once with the first item from each of the four sources, so mesh
    // generation waits for both bitmaps, the depth-shift flag and the progress signal.
    // resetPreviewConfig zeroes the stored widths and time on subscribe. If no time is written
    // afterwards, as after a non-timeout error, the time stays 0 and the calculator sizes the next
    // run as a first run.
    Disposable disposable =
        Observable.zip(rgbLoadRx, depthLoadRx, isDepthShifted(depthSrc), attachProgressElapsed(),
            this::genMeshRx)
            .subscribeOn(helper.computation())
            .doOnSubscribe(disposed -> resetPreviewConfig(appPrefs, disposed))
            .timeout(super.getExpectedDurationMs() * 3, TimeUnit.MILLISECONDS, helper.computation())
            .observeOn(helper.ui())
            .doOnTerminate(this::onPreviewStart)
            .doOnComplete(this::onPreviewDone)
            .doFinally(() -> logMeshGenerate(appPrefs, preferSize, maxSize, screenWidth, lastMeshGenTime,
                lastMeshWidth, lastDepthWidth))
            .doAfterTerminate(this::bindMeshGen)
            .subscribe(
                pair -> onPreviewGenerated(appPrefs, pair),
                e -> onPreviewError(appPrefs, startTime, e));
    // Clearing disposes every earlier subscription in the composite, including a preview still
    // running, before this one is tracked.
    disposables.clear();
    disposables.add(disposable);
  }

  /**
   * Reports the same three-times value that both pipelines use as their timeout, because they call
   * the parent's method directly.
   */
  @Override public final int getExpectedDurationMs() {
    return super.getExpectedDurationMs() * 3;
  }

  private void onPhotoStart() throws Exception {
    view.updateView();
  }

  private void onPhotoDone() throws Exception {
    view.updateView();
  }

  private void onPreviewStart() throws Exception {
    view.updateView();
  }

  private void onPreviewDone() throws Exception {
    view.updateView();
  }

  /**
   * Combiner for loadPhoto's zip; the progress value only gates when the asset is delivered.
   */
  private static GLTFAsset passAsset(GLTFAsset asset, Boolean b) throws Exception {
    return asset;
  }

  private void onPhotoError(Throwable e) throws Exception {
    view.showAsset(null);
    if (e instanceof TimeoutException) {
      view.showToast(R.string.gen_scene_timeout);
      Timber.e(e);
      logMeshError(true);
    } else {
      Timber.e(e, "process3Dpreview failed");
      logMeshError(false);
    }

    view.hideProgress();
    view.setLoading(false);
  }

  /**
   * Emits exactly one asset and then completes. An exception from loadGltfFile becomes an onError
   * that reaches onPhotoError.
   */
  private static void loadGltfAsset(GltfPhoto photo, ObservableEmitter<GLTFAsset> emitter) throws Exception {
    GLTFAsset asset = new GLTFAsset();
    asset.loadGltfFile(new File(photo.gltfPath));
    emitter.onNext(asset);
    emitter.onComplete();
  }

  @SuppressWarnings("unchecked")
  private <T> Size getTargetSize(T rgbPathOrRes) {
    // Fallback size for sources that are neither a path nor a resource ID.
    Size imageSize = new Size(Integer.MAX_VALUE, Integer.MAX_VALUE);
    if (rgbPathOrRes instanceof String) {
      imageSize = BitmapUtils.getFileImageSize((String) rgbPathOrRes);
    } else if (rgbPathOrRes instanceof Integer) {
      imageSize = BitmapUtils.getResourceImageSize(view.getContext().getResources(),
          (Integer) rgbPathOrRes);
    }
    return imageSize;
  }

  /**
   * Runs after either pipeline terminates. It hides the progress indicator whether
   * scheduleCompletion succeeds or fails, and only logs the outcome.
   */
  private void bindMeshGen() {
    Disposable disposable = scheduleCompletion().observeOn(helper.ui()).doFinally(() -> {
      hideLoading();
    }).subscribe(
        MeshGenPresenter::onMeshGenSuccess,
        MeshGenPresenter::onMeshGenError
    );

    disposables.add(disposable);
  }

  private void showAsset(GLTFAsset asset) throws Exception {
    view.showAsset(asset);
    completeElapsedProgress();
  }

  protected abstract void completeElapsedProgress();

  /**
   * Duration from the start of the run to the rgb bitmap's arrival, kept for the timeout message.
   */
  private Bitmap onRgbLoaded(long startTime, io.reactivex.schedulers.Timed<Bitmap> brgb) throws Exception {
    rgbLoadTime = brgb.time() - startTime;
    return (Bitmap) brgb.value();
  }

  private Pair<GLTFAsset, File> genMeshRx(Bitmap rgb, Bitmap depth, Boolean isDepthShifted,
      Boolean progressReady) throws Exception {
    return generateMesh(rgb, depth, isDepthShifted);
  }

  /**
   * Runs on a worker thread inside zip. Returns the asset together with an exported depth file,
   * which is null on the inpainter path and whenever the source depth was already shifted.
   */
  private Pair<GLTFAsset, File> generateMesh(Bitmap rgb, Bitmap depth, boolean isDepthShifted) {
    final Trace genMeshTrace = FirebasePerformance.getInstance().newTrace("genMesh");
    genMeshTrace.putAttribute("rgb_size", rgb.getWidth() + "x" + rgb.getHeight());
    genMeshTrace.putAttribute("depth_size", depth.getWidth() + "x" + depth.getHeight());
    genMeshTrace.start();

    final long startTime = System.currentTimeMillis();
    Timber.d("genMesh++ isDepthShifted = %b", isDepthShifted);
    File resultDepthFile = null;

    GLTFAsset gltfAsset;
    // A stored flag selects the inpainter path, whose tuning values all come from the same store.
    // This path ignores isDepthShifted.
    if (MmkvStore.getInstance().isMeshInpainterEnabled()) {
      MeshConfig meshConfig = new MeshConfig();
      meshConfig.maxDepth = MmkvStore.getInstance().getMeshApiMaxDepth();
      meshConfig.bgBlurSize = MmkvStore.getInstance().getMeshApiBgBlurSize();
      meshConfig.depthSqueeze = MmkvStore.getInstance().getMeshApiDepthSqueeze();
      meshConfig.maxContextCount = MmkvStore.getInstance().getMeshApiMaxContextCount();
      meshConfig.bgThickness = MmkvStore.getInstance().getMeshApiBgThickness();

      JSONObject configJson = meshConfig.toJson();
      final MeshInpainter meshGen = new MeshInpainter(configJson);
      final Mat rgbMat = MatBitmapUtils.bitmapToBgraMat(rgb, false);
      final Mat depthMat = MatBitmapUtils.bitmapToBgraMat(depth, true);
      gltfAsset = new GLTFAsset();

      meshGen.nativeProcessSingleDepth(meshGen.handle, rgbMat.getNativeObjAddr(),
          depthMat.getNativeObjAddr(), gltfAsset.handle);

      // Released only after the native call, which reads the Mats through their raw addresses.
      rgbMat.release();
      depthMat.release();
      meshGen.release();
    } else {
      final MeshSession meshGen = new MeshSession();
      final Mat rgbMat = MatBitmapUtils.bitmapToBgraMat(rgb, false);
      final Mat depthMat = MatBitmapUtils.bitmapToBgraMat(depth, true);

      // The negated flag is passed, so it is true when checkDepthShift did not find the tag or the
      // source was not a file.
      meshGen.nativeProcessSingleDepth(meshGen.nativeHandle, rgbMat.getNativeObjAddr(),
          depthMat.getNativeObjAddr(), !isDepthShifted);

      gltfAsset = new GLTFAsset();
      meshGen.nativeGetGLTFAsset(meshGen.nativeHandle, gltfAsset.handle);

      rgbMat.release();
      depthMat.release();

      // Only an unshifted source has its native result depth map exported to a new temp image
      // file. That file is then media-scanned and later passed to onDepthSaved.
      if (!isDepthShifted) {
        final Mat depthResult = new Mat();
        meshGen.nativeExportResultDepthMap(meshGen.nativeHandle, depthResult.getNativeObjAddr());
        final Bitmap depthBitmap = MatBitmapUtils.matToBitmap(depthResult);
        depthResult.release();

        resultDepthFile = AppStorage.getInstance().newTempImageFile();
        BitmapUtils.saveBitmap(depthBitmap, resultDepthFile);
        MediaUtils.scanFile(LucidPixApplication.getAppContext(), resultDepthFile.getAbsolutePath());
      }

      meshGen.release();
    }

    Timber.d("genMesh--");
    genMeshTrace.stop();
    // Wall-clock generation time in milliseconds; on success it becomes the next run's
    // lastCostTime.
    costTime = System.currentTimeMillis() - startTime;
    Timber.d("genMesh (%dx%d) (%dx%d) time = %d", rgb.getWidth(), rgb.getHeight(),
        depth.getWidth(), depth.getHeight(), costTime);
    return new Pair<>(gltfAsset, resultDepthFile);
  }

  private static <T> Observable<Boolean> isDepthShifted(T depthSrc) {
    // Non-path sources count as not shifted, so the session path exports a result depth map for
    // them.
    if (!(depthSrc instanceof String)) {  // not file src
      Timber.d("isDepthShiftedRx: not file src");
      return Observable.just(false);
    }

    final String depthPath = (String) depthSrc;
    return Observable.create((ObservableOnSubscribe<Boolean>) e -> checkDepthShift(depthPath, e));
  }

  private static void checkDepthShift(String depthPath, ObservableEmitter<Boolean> e) throws Exception {
    int imageFlag = ImageUtils.readDepthTag(depthPath);
    Timber.d("isDepthShiftedRx: %d", imageFlag);
    e.onNext(imageFlag == 647); // flag 647 marks an already shifted depth map
    e.onComplete();
  }

  protected abstract void onDepthSaved(File resultDepthFile);

  private static void onMeshGenSuccess() throws Exception {
    Timber.d("onMeshGenCompleted success!");
  }

  private static void onMeshGenError(Throwable throwable) throws Exception {
    Timber.d(throwable, "onMeshGenCompleted with error!");
  }

  private void hideLoading() throws Exception {
    view.hideProgress();
  }

  private <T> Observable<Bitmap> loadBitmapOnIo(T depthSrc, int width, int height) {
    return BitmapUtils.loadBitmapCvRx(view.getContext(), depthSrc, width, height)
        .subscribeOn(helper.io());
  }

  private Bitmap onDepthLoaded(long startTime, io.reactivex.schedulers.Timed<Bitmap> d) throws Exception {
    depthLoadTime = d.time() - startTime;
    return (Bitmap) d.value();
  }

  private <T> Observable<Bitmap> loadBitmap(T rgbSrc, int width, int height) {
    return BitmapUtils.getBitmapRx(view.getContext(), rgbSrc, width, height);
  }

  /**
   * On timeout, stores -1 so the next run's calculator drops one preset. It also rebuilds the
   * exception with the rgb load, depth load and total elapsed times; a stage that never finished
   * still shows -1.
   */
  private void onPreviewError(AppPreferences appPrefs, long startTime, Throwable e) throws Exception {
    view.showAsset(null);
    if (e instanceof TimeoutException) {
      appPrefs.setMeshGenerateTime(-1);
      view.showToast(R.string.gen_scene_timeout);

      final String msg =
          "process3Dpreview-timeout: " + rgbLoadTime + ", " + depthLoadTime + ", " + (System
              .currentTimeMillis() - startTime);
      final TimeoutException timeoutException = new TimeoutException(msg);
      Timber.e(timeoutException);
      logMeshError(true);
    } else {
      Timber.e(e, "process3Dpreview failed");
      logMeshError(false);
    }

    view.hideProgress();
    view.setLoading(false);
  }

  private void onPreviewGenerated(AppPreferences appPrefs, Pair<GLTFAsset, File> result) throws Exception {
    Timber.d("generated gltfAsset");

    view.showAsset(result.first);
    onDepthSaved(result.second);
    completeElapsedProgress();

    // Success stores the measured time. Together with the widths stored by logMeshGenerate, this
    // lets the next run step up, keep or drop its preset.
    appPrefs.setMeshGenerateTime(costTime);
  }

  /**
   * Zeroes the stored sizing state at subscription time, so a run that ends without writing a new
   * time leaves zeros behind.
   */
  private static void resetPreviewConfig(AppPreferences appPrefs,
      Disposable disposed) throws Exception {
    appPrefs.setMeshGenerateImageWidth(0);
    appPrefs.setMeshGenerateDepthWidth(0);
    appPrefs.setMeshGenerateTime(0L);
  }

  private static void logMeshError(boolean isTimeout) {
    Bundle bundle = new Bundle();

    String errorMsg = "unknown";
    if (isTimeout) {
      errorMsg = "timeout";
    }
    bundle.putString("error_msg", errorMsg);
    AnalyticsHub.logEventWithParams("threeD_genMesh_error", bundle);
  }

  /**
   * Runs from doFinally, so it executes after success, error or disposal. It stores the widths
   * requested in this run and logs them alongside the previous run's values; costTime may still be
   * -1 if generation never finished.
   */
  private void logMeshGenerate(AppPreferences appPrefs, Size preferSize, Size maxSize,
      int screenWidth, long lastMeshGenTime, int lastMeshWidth, int lastDepthWidth)
      throws Exception {
    appPrefs.setMeshGenerateImageWidth(preferSize.getWidth());
    appPrefs.setMeshGenerateDepthWidth(maxSize.getWidth());

    final long costTime = this.costTime;
    final int image_width = preferSize.getWidth();
    final int depth_width = maxSize.getWidth();
    Bundle bundle = new Bundle();
    bundle.putLong("cost_time", costTime);
    bundle.putInt("depth_width", depth_width);
    bundle.putInt("image_width", image_width);
    bundle.putLong("last_cost_time", lastMeshGenTime);
    bundle.putInt("last_depth_width", lastDepthWidth);
    bundle.putInt("last_image_width", lastMeshWidth);
    bundle.putInt("screen_width", screenWidth);
    AnalyticsHub.logEventWithParams("mesh_generate", bundle);
  }
}
