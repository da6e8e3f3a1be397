/*
 * Presenter for the gallery screen: it loads photos from a repository sorted newest first, deletes
 * selected photos and forwards analytics events. Loading and deleting both run on the io scheduler
 * and deliver on the ui scheduler. Each shows progress before starting, hides it in doFinally and
 * adds its subscription to the shared disposable container. Results reach the screen only through
 * the attached view's callbacks.
 */
package com.selbelor.lucidpix.ui.gallery;

import timber.log.Timber;

import android.os.Bundle;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ads.AdConfig;
import com.selbelor.lucidpix.data.repository.photo.PhotoRepository;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.base.BasePresenter;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.Comparator;
import java.util.List;

public class GalleryPresenterImpl<V extends GalleryContract.GalleryView> extends BasePresenter<V>
        implements GalleryContract.GalleryPresenter<V> {

    protected PhotoRepository photoRepository;

    public GalleryPresenterImpl(CompositeDisposable disposables, SchedulerProvider schedulerProvider,
                                PhotoRepository photoRepository) {
        super(disposables, schedulerProvider);
        this.photoRepository = photoRepository;
    }

    @Override
    public final void trackEvent(String name) {
        trackEventWithParams(name, new Bundle());
    }

    @Override
    public final void trackEventWithParams(String name, Bundle params) {
        params.putString("source", AdConfig.getSourceName(1));
        AnalyticsHub.logEventWithParams(name, params);
    }

    @Override
    public final void deletePhotos(List<IPhoto> photos) {
        // An empty selection reports failure at once, without showing progress.
        if (photos.isEmpty()) {
            ((GalleryContract.GalleryView) this.view).showDeleteResult(false);
            return;
        }
        ((GalleryContract.GalleryView) this.view).showProgress();
        // Each photo is deleted with deleteFiles. All results are gathered before the check below.
        Single<List<Boolean>> results = Observable.just(photos).flatMap(Observable::fromIterable).map(IPhoto::deleteFiles).toList();
        // Emits whether the results contain false
        Boolean value = Boolean.FALSE;
        // The map yields true when any delete failed. For results [true, false] it yields true,
        // and handleDeleteSet then reports false.
        Disposable disposable = results.map(deletedList -> deletedList.contains(value))
                .subscribeOn(helper.io()).observeOn(helper.ui())
                .doFinally(() -> this.onLoadFinished())
                .subscribe(deleted -> this.handleDeleteSet((Boolean) deleted),
                        throwable -> this.handleDeleteError((Throwable) throwable));
        disposables.add(disposable);
    }

    private void onLoadFinished() throws Exception {
        ((GalleryContract.GalleryView) this.view).hideProgress();
    }

    /**
     * Inverts the flag, so the view receives true only when no delete returned false.
     */
    private void handleDeleteSet(Boolean deleted) throws Exception {
        ((GalleryContract.GalleryView) this.view).showDeleteResult(!deleted.booleanValue());
    }

    /**
     * Any error in the chain counts as a failed delete; the throwable is only logged at debug
     * level.
     */
    private void handleDeleteError(Throwable throwable) throws Exception {
        Timber.d(throwable);
        ((GalleryContract.GalleryView) this.view).showDeleteResult(false);
    }

    @Override
    public final void refresh() {
        ((GalleryContract.GalleryView) this.view).showProgress();
        Disposable disposable = this.photoRepository.getPhotos().flatMap((Function) (Function<List, ObservableSource>) Observable::fromIterable)
                .toSortedList((Comparator<IPhoto>) (photo, otherPhoto) -> compareNewestFirst(photo, otherPhoto))
                .subscribeOn(helper.io())
                .observeOn(helper.ui()).doFinally(() -> this.onRefreshFinished())
                .subscribe(photos -> this.handleLoadSuccess((List) photos),
                        throwable -> this.handleLoadError((Throwable) throwable));
        disposables.add(disposable);
    }

    private void handleLoadSuccess(List photos) throws Exception {
        ((GalleryContract.GalleryView) this.view).showPhotos(photos);
    }

    private void onRefreshFinished() throws Exception {
        ((GalleryContract.GalleryView) this.view).hideProgress();
    }

    private void handleLoadError(Throwable throwable) throws Exception {
        ((GalleryContract.GalleryView) this.view).showEmptyState();
        ((GalleryContract.GalleryView) this.view).showToast(R.string.error_loading_3d_image);
    }

    /**
     * The reversed comparison puts larger timestamps first. For timestamps 100 and 200,
     * Long.compare(200, 100) is positive, so the photo at 100 sorts after the one at 200.
     */
    private static int compareNewestFirst(IPhoto photo, IPhoto otherPhoto) {
        return Long.compare(otherPhoto.getTimestamp(), photo.getTimestamp());
    }
}
