/*
 * Builds a 3D mesh model from a color image and a depth image, and caches it by key in a
 * memory-bounded LRU cache. loadModel reads the color image's size on the io scheduler, then
 * scales it to screen width on the main thread and reports it to the listener. Back on io it loads
 * both bitmaps and a depth-shifted flag, generates a glTF mesh, stamps the size on it and caches
 * it. The model or error arrives on the main thread, and the subscription joins the passed-in
 * CompositeDisposable so release can cancel it.
 */
package com.selbelor.lucidpix.utils.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Size;

import androidx.collection.LruCache;

import logging.core.Logger;

import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.lucidpix.utils.ImageUtils;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;
import com.selbelor.meshgeneratorlib.GLTFAsset;
import com.selbelor.meshgeneratorlib.MeshSession;
import com.selbelor.meshgeneratorlib.ModelResult;
import com.selbelor.util.ScreenUtils;
import com.selbelor.util.FormatUtils;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;

@SuppressWarnings("ResultOfMethodCallIgnored")
public final class ThreeDViewLoader {
  private final io.reactivex.disposables.CompositeDisposable compositeDisposable;
  private final SchedulerProvider schedulers;

  public LruCache<String, ModelResult> cache;

  private Context context;
  private int targetWidth;

  public ThreeDViewLoader(Context context,
                          io.reactivex.disposables.CompositeDisposable compositeDisposable,
                          SchedulerProvider schedulers) {
    // The default ratio gives the cache one eighth of the maximum heap.
    this(context, compositeDisposable, schedulers, 0.125f);
  }

  public ThreeDViewLoader(final Context context,
                          io.reactivex.disposables.CompositeDisposable compositeDisposable,
                          SchedulerProvider schedulers,
                          float cacheRatio) {
    this.context = context;
    this.compositeDisposable = compositeDisposable;
    this.schedulers = schedulers;
    // Screen width; every built model gets exactly this width.
    this.targetWidth = ScreenUtils.getScreenWidth(context);
    initMemoryCache(context, cacheRatio);
    Logger.debug("ThreeDViewLoader created: %f cache ratio", cacheRatio);
  }

  private void initMemoryCache(final Context context, float cacheRatio) {
    // Ratios outside the open range 0 to 1 fall back to 0.125.
    if (cacheRatio <= 0f || cacheRatio >= 1f) {
      cacheRatio = 0.125f;
    }
    // Bytes to kilobytes: a 256 MB heap gives 262144 KB, so a 32768 KB cache at 0.125.
    final int memClass    = (int) Runtime.getRuntime().maxMemory() / 1024;
    final int cacheSize   = (int) (memClass * cacheRatio);
    Logger.debug("initMemoryCache: use %d KB memory cache size", cacheSize);

    this.cache = new LruCache<String, ModelResult>(cacheSize) {
      // If the same instance is put again under its key, old and new values are identical, and the
      // model stays live.
      @Override
      public final void entryRemoved(boolean evicted, String key, ModelResult oldValue, ModelResult newValue) {
        // Eviction, remove, evictAll and replacement release the old model. A listener still
        // holding that model then holds a released one.
        if (oldValue != newValue) {
          oldValue.release();
        }
      }

      @Override
      public final int sizeOf(String key, ModelResult value) {
        // Kilobytes to match the capacity unit; integer division rounds down.
        int byteCount = value.getByteCount();
        int size = byteCount / 1024;  // in kilobytes
        Logger.debug("model sizeOf %s: %d", key, size);
        return size;
      }
    };
  }

  @SuppressWarnings("WeakerAccess")
  public void release() {
    // Pending builds are cancelled first; evictAll then releases every cached model.
    compositeDisposable.clear();
    context = null;
    if (null != this.cache) {
      this.cache.evictAll();
    }
  }

  public interface MeshListener {
    void onSizeReady(String key, int width, int height);

    void onSizeChanged(String key, int width, int height);

    void onModelReady(String key, ModelResult model);

    void onError(String key, String cause);
  }

  public void load(IGalleryItem<?> item, MeshListener listener) {
    // The item's image is the color source, and its depth image is the depth source.
    loadModel(item.getTitle(), item.getImage(), item.getDepthImage(), listener);
  }

  public <T> void loadModel(String key, T src1, T src2, MeshListener listener) {
    // A cache hit is only used when a listener is given. With a null listener the model is
    // rebuilt, and the new put replaces and releases the cached instance.
    if (isCached(key)) {
      if (listener != null) {
        ModelResult model = getFromCache(key);
        // The cached path calls onSizeReady but not onSizeChanged.
        listener.onSizeReady(key, model.mWidth, model.mHeight);
        listener.onModelReady(key, model);
        return;
      }
    }
    // The chain switches threads: the size is read on io, scaleSize runs on the main thread
    // because it calls the listener, decoding and meshing return to io, and the result comes back
    // to the main thread.
    io.reactivex.disposables.Disposable disposable = BitmapUtils.getImageSizeRx(context, src1).subscribeOn(schedulers.io())
        .observeOn(schedulers.mainThread())
        .map(inputSize -> scaleSize(listener, key, inputSize))
        .observeOn(schedulers.io())
        .flatMap((io.reactivex.functions.Function<Size, ObservableSource<ModelResult>>) inputSize -> buildModel(src1, src2, key, inputSize))
        .observeOn(schedulers.mainThread())
        .subscribe((Consumer<ModelResult>) result -> onMeshLoaded(listener, key, result),
            (Consumer<Throwable>) throwable -> onMeshError(listener, key, throwable));
    compositeDisposable.add(disposable);
  }

  private boolean isCached(String key) {
    return cache.get(key) != null;
  }

  /**
   * The color bitmap is requested at the scaled size. The depth bitmap is requested with the fixed
   * arguments 512 and 1, through the CV loader for local sources and the generic loader otherwise.
   */
  private ObservableSource<ModelResult> buildModel(Object src1, Object src2, String key, Size size) throws Exception {
    int width = size.getWidth();
    int height = size.getHeight();
    Observable<Bitmap> obtainBitmapRx1 = BitmapUtils.getBitmapRx(context, src1, width, height);
    Observable<Bitmap> obtainBitmapRx2;
    if (FormatUtils.isLocalUrl(src2)) {
      obtainBitmapRx2 = BitmapUtils.loadBitmapCvRx(context, src2, 512, 1);
    } else {
      obtainBitmapRx2 = BitmapUtils.getBitmapRx(context, src2, 512, 1);
    }

    Observable<Boolean> isDepthShiftedObs;
    if (FormatUtils.isLocalUrl(src2)) {
      // A source that isLocalUrl accepts must be a String, or this cast throws.
      final String filePath = (String) src2;
      isDepthShiftedObs = Observable.create((ObservableOnSubscribe<Boolean>) e -> {
        checkDepthShifted(filePath, e);
      });
    } else {
      Logger.debug("isDepthShiftedRx: not file src");
      // A depth source that is not a local file is always treated as not shifted.
      isDepthShiftedObs = Observable.just(Boolean.FALSE);
    }
    // zip waits for both bitmaps and the flag; any failure goes to onMeshError.
    return Observable.zip(obtainBitmapRx1, obtainBitmapRx2, isDepthShiftedObs,
        (bitmap1, bitmap2, isDepthShifted) ->
            generateMesh(bitmap1, bitmap2, isDepthShifted)
    ).map(modelResult -> storeResult(width, height, key, modelResult));
  }

  /**
   * The size is set before the put, so the cache-hit path in loadModel can report it.
   */
  private ModelResult storeResult(int width, int height, String key, ModelResult modelResult) throws Exception {
    if (modelResult != null) {
      modelResult.mWidth = width;
      modelResult.mHeight = height;
      cache.put(key, modelResult);
    }
    return modelResult;
  }

  private ModelResult getFromCache(String key) {
    return cache.get(key);
  }

  /**
   * The generator receives the inverted flag. The MeshSession is released in finally, even when
   * generation or glTF parsing throws.
   */
  private ModelResult generateMesh(Bitmap color, Bitmap depth, Boolean isDepthShifted) throws Exception {
    final boolean depthShifted = isDepthShifted;
    Logger.debug("gen3dMesh++");
    MeshSession meshSession = new MeshSession();
    GLTFAsset gltfInstance = new GLTFAsset();
    try {
      String jsonStr = meshSession.generateGltf(color, depth, !depthShifted);

      gltfInstance.loadGltfFromJson(jsonStr);
    } finally {
      meshSession.release();
    }
    Logger.debug("gen3dMesh--");
    return new ModelResult(gltfInstance);
  }

  /**
   * A null model is reported as "no mesh model".
   */
  private static void onMeshLoaded(MeshListener ui, String key, ModelResult model) throws Exception {
    if (ui != null) {
      if (model == null) {
        ui.onError(key, "no mesh model");
        return;
      }
      ui.onModelReady(key, model);
    }
  }

  private static void onMeshError(MeshListener ui, String key, Throwable t) throws Exception {
    Logger.warn(t,"loadAsync mesh");
    if (ui != null) {
      ui.onError(key, t.getMessage());
    }
  }

  /**
   * Keeps the aspect ratio at screen width; for example a 4000 by 3000 image with width 1080 gives
   * 3000 * 1080 / 4000 = 810. An image width of 0 throws ArithmeticException, which reaches
   * onMeshError.
   */
  private Size scaleSize(MeshListener ui, String key, Size imageSize) throws Exception {
    final int tgtDepthWidth = ThreeDViewLoader.this.targetWidth;
    final int tgtDepthHeight = imageSize.getHeight() * tgtDepthWidth / imageSize.getWidth();
    if (ui != null) {
      // Both callbacks receive the same values on the main thread.
      ui.onSizeReady(key, tgtDepthWidth, tgtDepthHeight);
      ui.onSizeChanged(key, tgtDepthWidth, tgtDepthHeight);
    }
    return new Size(tgtDepthWidth, tgtDepthHeight);
  }

  /**
   * Emits one value and completes; an exception from readDepthTag becomes the observable's error.
   */
  private static void checkDepthShifted(String filePath, ObservableEmitter<Boolean> e) throws Exception {
    int imageId = ImageUtils.readDepthTag(filePath);
    Logger.debug("isDepthShiftedRx: %d", imageId);
    // the depth image counts as shifted only for this tag value
    e.onNext(imageId == 0x287);
    e.onComplete();
  }
}
