/*
 * Runs a live wallpaper that shows a 3D model, either loaded from a saved glTF file or generated
 * from a color image and its depth map. Each time the wallpaper becomes visible, the engine reads
 * three paths from the default key-value store and picks one source: a stored glTF, bundled
 * default images written to new files, or a saved image pair. Loading and mesh generation run on
 * the io scheduler, and the result reaches the viewer on the ui scheduler through applyModel. The
 * engine keeps the paths of the content it last loaded so it can skip reloads and delete replaced
 * files. Every subscription goes into one CompositeDisposable, which onDestroy disposes before the
 * viewer is dropped.
 */
package com.selbelor.lucidpix.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.util.Pair;
import android.view.SurfaceHolder;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.lucidpix.utils.ImageUtils;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;
import com.selbelor.meshgeneratorlib.GLTFAsset;
import com.selbelor.meshgeneratorlib.MeshSession;
import com.selbelor.meshgeneratorlib.ModelResult;
import com.selbelor.recorder.GltfRecorder;
import com.selbelor.recorder.Renderer2;
import com.selbelor.util.AppStorage;
import com.selbelor.util.FileUtils;
import com.selbelor.util.FormatUtils;
import com.selbelor.util.ScreenUtils;

import timber.log.Timber;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;

import java.io.File;

public class LucidPixWallpaperService extends WallpaperService {
    @Override
    public Engine onCreateEngine() {
        Timber.d("onCreateEngine", new Object[0]);
        // Each call builds a new engine bound to the service's base context, which the engine
        // later uses for bitmap loading, screen size and the viewer.
        return new WallpaperEngine(getBaseContext());
    }

    public final class WallpaperEngine extends Engine {
        private Context context;
        private CompositeDisposable compositeDisposable;
        private Renderer2 viewer;

        private SurfaceHolder surfaceHolder;

        private SchedulerProvider schedulerProvider;

        /**
         * Paths of the content currently shown, all null until the first load. They are compared
         * with the stored preferences to decide whether to reload, and their files are deleted
         * once replaced.
         */
        private String imagePath;
        private String depthPath;
        private String gltfPath;

        public WallpaperEngine(Context context) {
            Timber.d("WallpaperEngine", new Object[0]);
            this.context = context;
            this.compositeDisposable = new CompositeDisposable();
            schedulerProvider = SchedulerProvider.getInstance();
        }

        @Override
        public final Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        @Override
        public final void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            Timber.d("onCreate: %d", surfaceHolder.hashCode());

            // The holder must be stored before createViewer runs, because createViewer hands it to
            // the new viewer.
            this.surfaceHolder = surfaceHolder;
            surfaceHolder.setSizeFromLayout();
            surfaceHolder.setFormat(PixelFormat.RGBA_8888);
            createViewer();
        }

        @Override
        public final void onDestroy() {
            Timber.d("onDestroy", new Object[0]);
            // Disposing first stops pending loads and generations from delivering results to
            // applyModel. Anything added to a disposed CompositeDisposable is disposed at once.
            compositeDisposable.dispose();
            // After this the viewer field is null, so applyModel ignores any model.
            releaseViewer();
            surfaceHolder = null;
            super.onDestroy();
        }

        @Override
        public final void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            Timber.d("onSurfaceChanged: %d, %dx%d", holder.hashCode(), width, height);
        }

        @Override
        public final void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            Timber.d("onSurfaceCreated: %d", holder.hashCode());
        }

        @Override
        public final void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            Timber.d("onSurfaceDestroyed: %d", holder.hashCode());
        }

        @Override
        public final void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            Timber.d("onVisibilityChanged: %b", visible);
            // Content is loaded only on the visible transition.
            if (visible) {
                // load latest wallpaper
                MmkvStore.getInstance();
                // Missing keys read as empty strings, which the branches below treat as not set. A
                // stored glTF that exists on disk takes priority over any image pair.
                String gltf = MmkvStore.getDefaultStore().getString("key_wallpaper_gltf", "");
                MmkvStore.getInstance();
                String image = MmkvStore.getDefaultStore().getString("key_wallpaper_image", "");
                MmkvStore.getInstance();
                String depth = MmkvStore.getDefaultStore().getString("key_wallpaper_depth", "");
                if (!TextUtils.isEmpty(gltf) && FileUtils.fileExists(gltf)) {
                    Timber.d("updateGltfContent: %s, %s", gltf, gltfPath);
                    // check if gltf is same as current
                    if (gltf.equals(gltfPath)) {
                        Timber.d("Same gltf. Don't need to update");
                    } else {
                        // delete old gltf file
                        if (FileUtils.fileExists(gltfPath)) {
                            new File(gltfPath).delete();
                            Timber.d("Delete wallpaper: %s", gltfPath);
                        }
                        // gltfPath is updated before the asynchronous load finishes, so a second
                        // visible event during loading sees the same path and does not start
                        // another load.
                        gltfPath = gltf;
                        // load new wallpaper
                        compositeDisposable.add(Observable.just(gltf)
                                .map(s -> loadGltfFile(s))
                                .subscribeOn(schedulerProvider.io())
                                .observeOn(schedulerProvider.ui())
                                .subscribe(model -> onGltfLoaded(model), e -> logGltfError(e)));
                    }
                } else if (TextUtils.isEmpty(image) || TextUtils.isEmpty(depth)) {
                    // load default wallpaper
                    File newImage = AppStorage.getInstance().newWallpaperFile();
                    // The default color image goes to a fresh wallpaper file, and its depth map
                    // goes to the sibling depth file derived from that file.
                    File newDepth = FileUtils.getSiblingDepthFile(newImage);
                    // zip waits until both drawables are decoded and saved, then emits one Pair of
                    // (image path, depth path) for createDefault3dContent. If either save fails,
                    // logDefaultError receives the error instead.
                    compositeDisposable.add(Observable.zip(loadDefaultImage(R.drawable.galaxy_demo, newImage),
                            loadDefaultImage(R.drawable.galaxy_depth, newDepth),
                            (image1, depth1) -> makePair(image1, depth1)
                    ).subscribeOn(schedulerProvider.io())
                            .observeOn(schedulerProvider.ui())
                            .subscribe(images -> createDefault3dContent(images), e -> logDefaultError(e)));
                } else if (!FileUtils.fileExists(image) || !FileUtils.fileExists(depth)) {
                    // Both paths are set but at least one file is gone, so nothing is loaded and
                    // the current content stays.
                    Timber.e(new Exception("createViewer unable to set wallpaper images"));
                } else {
                    // check if image and depth are same as current
                    if (FileUtils.fileExists(imagePath) && FileUtils.fileExists(depthPath) &&
                            image.equals(imagePath) && depth.equals(depthPath)) {
                        Timber.d("Same images. Don't need to update");
                    } else {
                        // delete old image file
                        if (FileUtils.fileExists(imagePath)) {
                            new File(imagePath).delete();
                            Timber.d("Delete wallpaper: %s", imagePath);
                        }
                        // delete old depth file
                        if (FileUtils.fileExists(depthPath)) {
                            new File(depthPath).delete();
                            Timber.d("Delete wallpaper: %s", depthPath);
                        }
                        // Old files are deleted before the new pair is loaded. imagePath and
                        // depthPath are set right after subscribing, before generation completes,
                        // so a repeated visible event skips the same pair.
                        loadImagePair(image, depth);
                        imagePath = image;
                        depthPath = depth;
                    }
                }
                // Runs on every visible event, whichever branch was taken and before any load
                // started above has completed.
                viewer.release();
            } else {
                // Hiding the wallpaper only calls capture on the viewer and loads nothing.
                viewer.capture();
            }
        }

        /**
         * Emits one Boolean. For a local path it reads the depth file's tag at subscription time,
         * on whatever scheduler the caller chose; any other source emits false at once. isLocalUrl
         * must be true only for String sources, or the cast throws ClassCastException.
         */
        private <T> Observable<Boolean> checkDepthShifted(T depthSource) {
            if (FormatUtils.isLocalUrl(depthSource)) {
                String depthPath = (String) depthSource;
                return Observable.create((ObservableOnSubscribe<Boolean>) source -> {
                    int result = ImageUtils.readDepthTag(depthPath);
                    Timber.d("isDepthShiftedRx: %d", result);
                    // a tag value of 647 marks a shifted depth map
                    source.onNext(result == 647);
                    source.onComplete();
                });
            } else {
                Timber.d("isDepthShiftedRx: not file src");
                return Observable.just(false);
            }
        }

        /**
         * Decodes the color image at the given width, the depth map at width 512, and the depth
         * tag. zip combines them only after all three have emitted, builds the model, then stamps
         * the screen size on it. An error from any source ends the stream with that error.
         */
        private <T> Observable<ModelResult> generate3dPhoto(T imageSource,
                                                            T depthSource,
                                                            int width, int height) {
            return Observable.zip(BitmapUtils.getBitmapRx(context, imageSource, width, 1),
                    BitmapUtils.loadBitmapCvRx(context, depthSource, 512, 1),
                    checkDepthShifted(depthSource),
                    (colorImage, depthImage, isDepthShifted) ->
                            generateModel(width, height, colorImage, depthImage, isDepthShifted))
                    .map(model -> setModelSize(width, height, model));
        }

        private ModelResult generateModel(int width,
                                          int height,
                                          Bitmap colorImage,
                                          Bitmap depthImage,
                                          Boolean isDepthShifted) throws Exception {
            // The color image is cropped to the exact screen size.
            Bitmap color = BitmapUtils.centerCropBitmap(colorImage, width, height);
            // The depth map keeps a fixed width of 512 and the screen's aspect ratio. For a
            // 1080x2340 screen, 2340*512/1080 gives 1109 after integer division. Dividing first
            // (2340/1080 = 2, then 2*512) would give 1024 instead.
            Bitmap depth = BitmapUtils.centerCropBitmap(depthImage, 512, height * 512 / width);
            MeshSession session = new MeshSession();
            try {
                // The last argument is true when the depth map was not marked as shifted.
                String gltf = session.generateGltf(color, depth, !isDepthShifted);
                GLTFAsset asset = new GLTFAsset();
                asset.loadGltfFromJson(gltf);
                return new ModelResult(asset);
            } finally {
                // Released only after the generated glTF JSON has been loaded into the asset that
                // the viewer receives, or once generation or loading has failed.
                session.release();
            }
        }

        /**
         * A null model passes through unchanged.
         */
        private ModelResult setModelSize(int width, int height, ModelResult model) throws Exception {
            if (model != null) {
                model.mWidth = width;
                model.mHeight = height;
            }
            return model;
        }

        /**
         * Runs on the io scheduler through the map step in onVisibilityChanged, so file reading
         * and parsing stay off the ui thread.
         */
        private ModelResult loadGltfFile(String path) throws Exception {
            GLTFAsset asset = new GLTFAsset();
            asset.loadGltfFile(new File(path));
            return new ModelResult(asset);
        }

        /**
         * Turns a bundled drawable into an ordinary file: it decodes the drawable, writes it to
         * imageFile and emits the file's absolute path, so default images are handled like user
         * images.
         */
        private Observable<String> loadDefaultImage(int image, File imageFile) {
            return BitmapUtils.loadBitmapRx(context, image)
                    .flatMap((Function<Bitmap, ObservableSource<? extends String>>)
                            bitmap -> saveBitmapAndGetPath(imageFile, bitmap));
        }

        /**
         * Returns a one-item Observable so it can serve as the flatMap function in
         * loadDefaultImage. The bitmap is saved before the path is emitted.
         */
        private ObservableSource saveBitmapAndGetPath(File imageFile, Bitmap bitmap) throws Exception {
            BitmapUtils.saveBitmap(bitmap, imageFile);
            return Observable.just(imageFile.getAbsolutePath());
        }

        /**
         * Runs on the ui scheduler once both defaults are saved. Recording their paths as current
         * means these files are deleted when a user pair later replaces them.
         */
        private void createDefault3dContent(Pair<String, String> images) throws Exception {
            Timber.d("createDefault3dContent: %s, %s", images.first, images.second);
            loadImagePair(images.first, images.second);
            imagePath = images.first;
            depthPath = images.second;
        }

        /**
         * Generates a model at the device's screen size on the io scheduler and applies it on the
         * ui scheduler. Failures are only logged, and the subscription is kept so onDestroy can
         * cancel it.
         */
        private void loadImagePair(String imagePath, String depthPath) {
            compositeDisposable.add(generate3dPhoto(imagePath, depthPath,
                    ScreenUtils.getScreenWidth(context), ScreenUtils.getScreenHeight(context))
                    .subscribeOn(schedulerProvider.io())
                    .observeOn(schedulerProvider.ui())
                    .subscribe(model -> onModelGenerated(model), e -> logGenerateError(e)));
        }

        private void onModelGenerated(ModelResult model) throws Exception {
            applyModel(model);
        }

        private void onGltfLoaded(ModelResult model) throws Exception {
            applyModel(model);
        }

        /**
         * Called from onCreate after surfaceHolder is stored. The viewer receives that holder, and
         * release is then called on it before any model is set.
         */
        private void createViewer() {
            Timber.d("createViewer", new Object[0]);
            viewer = new GltfRecorder(context, false, true);
            viewer.setSurfaceHolder(surfaceHolder);
            viewer.release();
        }

        /**
         * pause is called before the reference is dropped.
         */
        private void releaseViewer() {
            Timber.d("releaseViewer", new Object[0]);
            viewer.pause();
            viewer = null;
        }

        /**
         * Does nothing for a null model or after releaseViewer. Otherwise it calls start, hands
         * over the glTF asset and calls release, in that order.
         */
        private void applyModel(ModelResult model) {
            if (viewer != null && model != null) {
                viewer.start();
                viewer.setAsset(model.mGltfAsset);
                viewer.release();
            }
        }

        private void logGltfError(Throwable throwable) throws Exception {
            Timber.e(throwable, "loadGltfToViewer");
        }

        private void logGenerateError(Throwable throwable) throws Exception {
            Timber.e(throwable, "generate3dPhoto");
        }

        private void logDefaultError(Throwable e) throws Exception {
            Timber.e(e, "createDefault3dContent failed");
        }

        /**
         * A raw Pair fits the zip combiner. The image path is first and the depth path second.
         */
        private Pair makePair(String first, String second) throws Exception {
            return new Pair<>(first, second);
        }
    }
}
