/*
 * Loads a gallery item's depth layers asynchronously and keeps them in a memory-bounded LRU cache
 * keyed by the item's title. load answers from the cache when it can; otherwise it calls onStart,
 * may start a separate zoom-bitmap load for ZoomListener callers, then zips three bitmap loads on
 * the background scheduler. The first bitmap becomes a layer directly, and the other two go
 * through the native depth processor, whose layers are appended to the same list and cached.
 * Results and errors reach the listener on the main thread, and both subscriptions join the
 * passed-in CompositeDisposable so release can cancel them.
 */
package com.selbelor.lucidpix.utils.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;
import android.util.Size;

import androidx.collection.LruCache;

import logging.core.Logger;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.selbelor.depth_processor.DepthLayer;
import com.selbelor.depth_processor.DepthProcessor;
import com.selbelor.depth_processor.MatConverter;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider2;
import com.selbelor.util.ScreenUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Mat;

@SuppressWarnings("ResultOfMethodCallIgnored")
public final class DepthViewLoader {
  /**
   * Passed in by the caller; release clears it, which cancels any pending load started by this
   * loader.
   */
  private final io.reactivex.disposables.CompositeDisposable compositeDisposable;
  private final SchedulerProvider2 schedulers;

  /**
   * Capacity and entry sizes are both in kilobytes, as computed by sizeOf below.
   */
  public LruCache<String, List<DepthLayer>> cache;

  private Context context;
  /**
   * Target width and height for every crop; its width is also the decode width passed to the Glide
   * loader.
   */
  public Size predefinedSize;
  private int displayDensity;

  public DepthViewLoader(final Context context,
                         io.reactivex.disposables.CompositeDisposable compositeDisposable,
                         SchedulerProvider2 schedulers,
                         final Size predefinedSize) {
    // A ratio of 0.125 gives the cache one eighth of the maximum heap.
    this(context, 0.125f, compositeDisposable, schedulers, predefinedSize);
  }

  private DepthViewLoader(final Context context,
                         float cacheRatio, io.reactivex.disposables.CompositeDisposable compositeDisposable,
                         SchedulerProvider2 schedulers,
                         final Size predefinedSize) {
    this.context = context;
    this.compositeDisposable = compositeDisposable;
    this.schedulers = schedulers;
    this.predefinedSize = predefinedSize;
    this.displayDensity = ScreenUtils.getScreenWidth(context);
    initMemoryCache(context, cacheRatio);
    Logger.debug("DepthViewLoader created: %f cache ratio", cacheRatio);
    Logger.debug("mPredefinedSize = %s", predefinedSize.toString());
  }

  private void initMemoryCache(final Context context, float cacheRatio) {
    // Ratios outside the open range 0 to 1, such as 0 or 1.5, fall back to 0.125.
    if (cacheRatio <= 0f || cacheRatio >= 1f) {
      cacheRatio = 0.125f;
    }
    // maxMemory is in bytes, so dividing by 1024 gives kilobytes; for example a 256 MB heap gives
    // 262144 KB, and 0.125 of that is a 32768 KB cache.
    final int memClass    = (int) Runtime.getRuntime().maxMemory() / 1024;
    final int cacheSize   = (int) (memClass * cacheRatio);
    Logger.debug("initMemoryCache: use %d KB memory cache size", cacheSize);

    this.cache = new LruCache<String, List<DepthLayer>>(cacheSize) {
      @Override
      public final void entryRemoved(boolean evicted, String key, List<DepthLayer> oldValue, List<DepthLayer> newValue) {
        // A null newValue means removal or eviction rather than replacement by put. The cached
        // list is the same object handed to listeners in onLoaded, so they see it emptied too.
        if (newValue == null) {
          oldValue.clear();
        }
      }

      @Override
      public final int sizeOf(String key, List<DepthLayer> value) {
        // Sums every layer's byte count and converts to kilobytes with integer division, so layers
        // totalling under 1024 bytes count as 0.
        int byteCount = 0;
        for (DepthLayer layer : value) {
          byteCount += layer.getByteCount();
        }
        int size = byteCount / 1024;  // in kilobytes
        Logger.debug("depthlayer sizeOf %s: %d", key, size);
        return size;
      }
    };
  }

  @SuppressWarnings("WeakerAccess")
  public void release() {
    // Subscriptions are cancelled before the context is dropped; evictAll then runs entryRemoved
    // with a null newValue, clearing each cached list.
    compositeDisposable.clear();
    context = null;
    if (null != this.cache) {
      this.cache.evictAll();
    }
  }

  public interface DepthLoadListener {
    void onStart(String key);

    void onError(String key, String cause);

    void onLoaded(String key, List<DepthLayer> layers);
  }

  public interface ZoomListener extends DepthLoadListener {
    void onBitmapReady(Bitmap bitmap, Size size);
  }

  public void load(IGalleryItem<?> item, DepthLoadListener listener) {
    // The title is the cache key, so items with the same title share one entry.
    final String key = item.getTitle();
    final int width = predefinedSize.getWidth();
    final int height = predefinedSize.getHeight();

    // check to read from cache
    boolean include = (cache.get(key) != null);
    // A hit is reported synchronously on the caller's thread, without onStart; the second get also
    // refreshes the entry's LRU position.
    if (include) {
      listener.onLoaded(key, cache.get(key));
      return;
    }
    listener.onStart(key);

    // The zoom load runs independently of the layer load and starts before the image check, so a
    // ZoomListener can still get onBitmapReady after onError.
    if (listener instanceof ZoomListener) {
      // The depth image is cropped to the predefined size, then cropped again by centerCrop on the
      // background thread; a failure reports a null bitmap through onZoomError.
      io.reactivex.disposables.Disposable disposable1 = loadCroppedBitmapRx(item.getDepthImage(), width, height, "image_" + key)
          .subscribeOn(schedulers.background())
          .map(bitmap -> centerCrop(bitmap))
          .observeOn(schedulers.mainThread())
          .subscribe((Consumer<Bitmap>) bitmap -> onZoomBitmap((ZoomListener) listener, width, height, bitmap),
              (Consumer<Throwable>) t -> onZoomError((ZoomListener) listener, t));
      compositeDisposable.add(disposable1);
    }

    // Items without images get an error and no layer load.
    if (!item.hasImages()) {
      listener.onError(key, "Not support DepthViewer");
      return;
    }

    // A fresh list per call, shared by collectLayers, processFrame and onLayersLoaded; it is the
    // object that ends up in the cache.
    final List<DepthLayer> depthLayers = new ArrayList<>();
    // zip waits for all three loads and fails as a whole if any one fails. Argument order matters:
    // the first bitmap becomes layer 0, and the second and third become the pair passed to
    // processFrame.
    io.reactivex.disposables.Disposable disposable2 = Observable.zip(
            loadCroppedBitmapRx(item.getFgImage(), width, height, "bg_" + key),
            loadCroppedBitmapRx(item.getBgImage(), width, height, "fg_" + key),
            loadCroppedBitmapRx(item.getImage(), width, height, "dp_" + key),
            (bitmap1, bitmap2, bitmap3) -> collectLayers(depthLayers, bitmap1, bitmap2, bitmap3))
        .map(sources -> processFrame(key, depthLayers, sources))
        .subscribeOn(schedulers.background())
        .observeOn(schedulers.mainThread())
        .subscribe((Consumer<List>) layers -> onLayersLoaded(listener, depthLayers, key, layers),
            (Consumer<Throwable>) t -> onLoadError(listener, key, t));
    compositeDisposable.add(disposable2);
  }

  /**
   * Runs before processFrame, so this layer is always first in the list, ahead of the native
   * layers; only bitmap2 and bitmap3 travel on.
   */
  private static Pair collectLayers(List<DepthLayer> depthLayers, Bitmap bitmap1, Bitmap bitmap2, Bitmap bitmap3) throws Exception {
    depthLayers.add(new DepthLayer(0, 0, bitmap1));
    return new Pair<>(bitmap2, bitmap3);
  }

  /**
   * The list reported is depthLayers, the same object processFrame returned.
   */
  private static void onLayersLoaded(
      DepthLoadListener ui, List<DepthLayer> depthLayers, String key, List result) throws Exception {
    if (null != ui) {
      // processFrame clears the whole list on native failure, including layer 0, so that case ends
      // here with "no_depth_layers".
      if (depthLayers.isEmpty()) {
        ui.onError(key, "no_depth_layers");
      } else {
        ui.onLoaded(key, depthLayers);
      }
    }
  }

  /**
   * A null bitmap and null size tell the listener the zoom image failed.
   */
  private static void onZoomError(ZoomListener ui, Throwable t) throws Exception {
    Logger.error(t, "loadAsync.zoomInImage");
    ui.onBitmapReady(null, null);
  }

  private static void onZoomBitmap(ZoomListener ui, int width, int height, Bitmap bitmap) throws Exception {
    ui.onBitmapReady(bitmap, new Size(width, height));
  }

  private static void onLoadError(DepthLoadListener ui, String key, Throwable t) throws Exception {
    Logger.warn(t, "loadAsync");
    if (null != ui) {
      ui.onError(key, t.getMessage());
    }
  }

  // Crops the central 1/1.1 part of the bitmap.
  private static Bitmap centerCrop(final Bitmap bitmap) throws Exception {
    if (bitmap != null) {
      // With DENSITY_NONE the bitmap is drawn without density scaling, and the cropped copy
      // inherits that density.
      bitmap.setDensity(Bitmap.DENSITY_NONE);

      float widthBmp = bitmap.getWidth();
      float heightBmp = bitmap.getHeight();

      final float cropperFactor = 1.1f;
      // For example, a 1100 by 880 bitmap gives a 1000 by 800 crop.
      float widthCicle = widthBmp / cropperFactor;
      float heightCircle = heightBmp / cropperFactor;

      float hX = widthBmp * 50 / 100;
      float hY = heightBmp * 50 / 100;

      // Centers the crop: 550 - 500 = 50 and 440 - 400 = 40 in the example above.
      float middleX = hX - (widthCicle / 2);
      float middleY = hY - (heightCircle / 2);
      if (middleX < 0) {
        middleX = 0;
      }
      if (middleY < 0) {
        middleY = 0;
      }
      // Steps the offset back two pixels at a time until the crop fits inside the bitmap, so
      // createBitmap gets a valid region.
      while (middleX + widthCicle > widthBmp) {
        middleX -= 2;
      }
      while (middleY + heightCircle > heightBmp) {
        middleY -= 2;
      }

      // Rounds to whole pixels; the example yields a 1000 by 800 region at offset 50, 40.
      return Bitmap.createBitmap(bitmap, (int) Math.round(middleX), (int) Math.round(middleY),
          (int) Math.round(widthCicle), (int) Math.round(heightCircle));
    }
    return null;
  }

  /**
   * Runs on the background thread inside the zip chain, timed by a Firebase trace. It asks the
   * native processor for 8 layers from the pair's first bitmap and second bitmap, converting the
   * second one to a Mat with the flag set to true. On success the returned layers are appended
   * after layer 0 and the list is cached; on a nonzero return code the list is cleared.
   */
  @SuppressWarnings("SpellCheckingInspection")
  private List processFrame(final String key, List depthLayers, Pair images) throws Exception {
    Logger.debug("loadAsync DepthmapProcessor processFrame");
    Trace traceProcessor = FirebasePerformance.getInstance().newTrace("DepthProcessFrame");
    traceProcessor.start();
    DepthLayer[] layers = null;
    int number_of_layers = 8;
    DepthProcessor processor = new DepthProcessor();
    Bitmap mBitmapForeground = (Bitmap) images.first;
    Bitmap mBitmapSource = (Bitmap) images.second;
    Mat mFrameForeground = MatConverter.toMat(mBitmapForeground, false);
    Mat mFrameBackground = MatConverter.toMat(mBitmapSource, true);
    // The result holder is an inner-class instance sized for the requested layer count.
    DepthProcessor.Result result = processor.new Result(number_of_layers);
    int ret = processor.processFrameNative(mFrameForeground.nativeObj, mFrameBackground.nativeObj,
        number_of_layers, result);
    // On a nonzero code the failure is only logged, and layers stays null.
    if (ret != 0) {
      Logger.error(new Exception("processFrameNative"), "Failed to process frame");
    } else {
      layers = result.getDepthLayers();
    }
    // Both native Mats are released whether or not processing succeeded.
    mFrameForeground.release();
    mFrameBackground.release();
    traceProcessor.stop();
    if (layers != null) {
      depthLayers.addAll(Arrays.asList(layers));
      // The put happens on the background thread before the listener gets onLoaded, and sizeOf
      // sees every layer at this point.
      cache.put(key, depthLayers);
    } else {
      depthLayers.clear();
    }
    return depthLayers;
  }

  /**
   * Creation is lazy: the load runs on subscribe, on whatever scheduler subscribeOn selects.
   */
  private Observable<Bitmap> loadCroppedBitmapRx(Object img, final int width, final int height, String id) {
    return Observable.create((ObservableOnSubscribe<Bitmap>) emitter -> loadBitmapCenterCrop(img, width, height, id, emitter));
  }

  /**
   * Emits exactly one bitmap and completes, or signals one error. Any exception during decode or
   * crop is logged, then becomes a NullPointerException whose message carries the id.
   */
  private void loadBitmapCenterCrop(Object img, int width, int height,
                                    String id, ObservableEmitter<Bitmap> bitmap) throws Exception {
    Bitmap result = null;
    try {
      result = BitmapUtils.loadBitmapGlide(context, img, predefinedSize.getWidth(), 1);
      if (null != result) {
        result = BitmapUtils.centerCropBitmap(result, width, height);
      }
    } catch (Exception e) {
      Logger.warn(e, "loadBitmapCenterCropRx: %s", id);
    }
    if (null != result) {
      bitmap.onNext(result);
      bitmap.onComplete();
    } else {
      bitmap.onError(new NullPointerException("loadBitmapCenterCropRx failed: " + id));
    }
  }
}
