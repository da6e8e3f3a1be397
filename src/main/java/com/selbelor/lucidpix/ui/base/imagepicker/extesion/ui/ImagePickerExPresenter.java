/*
 * Loads the images a picker view shows and passes camera captures to it. loadImages picks the
 * source by config.modeType. Mode 1 runs an RxJava query on the photo repository. Any other mode
 * scans device images through the ImageFileLoader and filters them by whether a depth file lies
 * next to each picture. Loader callbacks reach the main thread through the handler and Rx results
 * through the ui scheduler, and each view call in this class is preceded by an attachment check.
 * detachView cancels pending repository queries; onDestroy also discards handler posts not yet
 * run.
 */
package com.selbelor.lucidpix.ui.base.imagepicker.extesion.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.model.ConfigEx;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.model.ImageEx;
import com.selbelor.lucidpix.data.repository.photo.PhotoRepository;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;
import com.selbelor.util.FileUtils;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.ui.camera.DefaultCameraModule;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

/**
 * Extension to presenter
 */
public final class ImagePickerExPresenter extends com.nguyenhoanglam.imagepicker.ui.common.BasePresenter<ImagePickerView> {

    private final PhotoRepository photoRepository;
    private final SchedulerProvider schedulers;
    /**
     * A DefaultCameraModule created per presenter, used only by capturePhoto.
     */
    com.nguyenhoanglam.imagepicker.ui.camera.CameraModule        cameraModel;
    com.nguyenhoanglam.imagepicker.ui.imagepicker.ImageFileLoader picker;
    /**
     * Bound to the main looper; ImageFileLoader callbacks post their view updates through it.
     */
    Handler handler;

    /**
     * Holds the repository subscriptions of mode 1 and is cleared in detachView.
     */
    private final CompositeDisposable compositeDisposable;


    public ImagePickerExPresenter(com.nguyenhoanglam.imagepicker.ui.imagepicker.ImageFileLoader picker,PhotoRepository photoRepository) {
        this.cameraModel = new DefaultCameraModule();
        this.handler = new Handler(Looper.getMainLooper());
        this.picker = picker;
        this.photoRepository = photoRepository;
        this.schedulers = SchedulerProvider.getInstance();
        this.compositeDisposable = new CompositeDisposable();
    }

    /**
     * Arguments are swapped so later timestamps sort first: for timestamps 5 and 9, compare(9, 5)
     * is positive, so the photo with 5 goes after the one with 9.
     */
    private static int comparePhotos(IPhoto p1, IPhoto p2) {
        return Long.compare(p2.getTimestamp(), p1.getTimestamp());
    }

    /**
     * Builds an ImageEx with id -1 and an empty name, carrying the photo's revised RGB path, depth
     * path and timestamp.
     */
    private static Image toImageEx(IPhoto p) throws Exception{
        return new ImageEx(-1, "", p.getRevisedRgbPath(), p.getDepthPath(), p.getTimestamp());
    }

    private void onLoadError(Throwable e) throws Exception{
        if (this.isViewAttached()) {
            this.getView().showEmpty();
            this.getView().showError(e);
            Timber.e(e, "ImagePickerEx query 3dPhoto failed.");
        }
    }

    /**
     * An empty list shows only the empty state; a non-empty one is delivered with null folders,
     * and the loading indicator is turned off.
     */
    private void onLoaded(List<Image> imageList) throws Exception{
        if (this.isViewAttached()) {
            if (imageList.isEmpty()) {
                this.getView().showEmpty();
            } else {
                this.getView().showFetchCompleted(imageList, null);
                this.getView().showLoading(false);
            }
        }
    }

    @Override
    public final void detachView(){
        // clear disposes the queries but leaves the container usable, so loadImages can subscribe
        // again after the view is attached anew.
        if (compositeDisposable != null){
            compositeDisposable.clear();
        }
        super.detachView();
    }

    /**
     * Hands the picture the camera module reports to the view: in single mode it ends the picking, in multiple
     * mode it joins the selection (PresenterImageCallback).
     */
    public final void capturePhoto(Context context, ConfigEx config) {
        cameraModel.getImage(context, null, new PresenterImageCallback(this, config));
    }

    /**
     * Drops deliveries still waiting for the main thread, pending queries and the view.
     */
    public final void onDestroy() {
        // A null token removes every pending callback and message on this handler, so no posted
        // update reaches a later view.
        handler.removeCallbacksAndMessages(null);
        detachView();
    }

    public final void loadImages(final ConfigEx config) {
        if (this.isViewAttached()) {
            this.getView().showLoading(true);
            final int mode = config.modeType;
            switch (mode) {
                // The default branch handles 0, 2 and any value other than 1.
                default:
                    picker.loadDeviceImages(config.isFolderMode(), new com.nguyenhoanglam.imagepicker.listener.OnImageLoaderListener() {
                        @Override
                        public void onFailed(Throwable error) {
                            // Failures only show the error; the loading indicator switched on
                            // above is left as it is.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (ImagePickerExPresenter.this.isViewAttached()) {
                                        ImagePickerExPresenter.this.getView().showError(error);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onImageLoaded( List<Image> images, final List<com.nguyenhoanglam.imagepicker.model.Folder> folders) {
                            List imgList;
                            // Mode 0 passes the loader's list through unfiltered.
                            if (mode == 0) {
                                imgList =  images;
                            } else {
                                imgList = new ArrayList<Image>();
                                Iterator<Image> iterator = images.iterator();

                                while (iterator.hasNext()) {
                                    Image image = iterator.next();
                                    final File rgbFile = FileUtils.toFileOrNull(image.getPath());
                                    // In every other mode, paths that don't resolve to an existing
                                    // file are dropped.
                                    if (rgbFile == null || !rgbFile.exists()) {
                                        continue;
                                    }

                                    final File depthFile = FileUtils.findDepthFile(rgbFile);
                                    if (depthFile != null && depthFile.exists()) {
                                        Timber.d("onImageLoaded depthPath[%s]", depthFile.getAbsolutePath());
                                        // Pictures with a depth file become ImageEx, keeping the
                                        // loader's id, name and path and taking the RGB file's
                                        // modification time as timestamp.
                                        imgList.add(new ImageEx(image.getId(), image.getName(), image.getPath(), depthFile.getAbsolutePath(), rgbFile.lastModified()));
                                    } else if (mode == 2) {
                                        imgList.add(image);
                                    }
                                }
                            }

                            // Copied into a final local so the posted Runnable can capture it.
                            final List finalImgList = imgList;

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (ImagePickerExPresenter.this.isViewAttached()) {
                                        ImagePickerExPresenter.this.getView().showFetchCompleted(finalImgList, folders);
                                        // Emptiness is judged on the folders when the loader
                                        // returned them, otherwise on the images.
                                        if ((folders == null?finalImgList:folders).isEmpty()) {
                                            ImagePickerExPresenter.this.getView().showEmpty();
                                        } else {
                                            ImagePickerExPresenter.this.getView().showLoading(false);
                                        }

                                    }
                                }
                            });
                        }
                    });
                    break;
                case 1:
                    // The list is flattened, sorted newest first as a whole by toSortedList,
                    // flattened again, mapped to ImageEx and gathered back into one list; work
                    // runs on io, while results and errors arrive on ui.
                    Disposable
                            disposable = photoRepository.queryPhotos()
                            .flatMap((Function<List<IPhoto>, ObservableSource<IPhoto>>) Observable::fromIterable)
                            .toSortedList((p1, p2) ->
                                ImagePickerExPresenter.comparePhotos(p1, p2)
                            )
                            .toObservable()
                            .flatMap((Function<List<IPhoto>, ObservableSource<IPhoto>>) Observable::fromIterable)
                            .map(
                                    p -> toImageEx(p)
                            )
                            .toList()
                            .toObservable()
                            .subscribeOn(schedulers.io())
                            .observeOn(schedulers.ui())
                            .subscribe(
                                    imageList -> onLoaded(imageList),
                                    throwable -> onLoadError(throwable)
                            );

                    // Kept so detachView can cancel a query still in flight.
                    compositeDisposable.add(disposable);
                    break;
            }

        }
    }

}
