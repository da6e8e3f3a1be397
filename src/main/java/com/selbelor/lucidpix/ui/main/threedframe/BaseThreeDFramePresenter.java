/*
 * Loads the frame list for the view and downloads single frames on request, reporting progress,
 * success and failure back to the view. Loading runs on the computation scheduler, downloads and
 * storage reads on io, and every view call arrives on the ui scheduler. A download goes in two
 * steps: downloadMask emits progress and completes, then getMask reads the stored frame back by
 * name and the view replaces the entry at the same index. All subscriptions are added to the
 * shared disposables, so clearing them stops pending work.
 */
package com.selbelor.lucidpix.ui.main.threedframe;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.mask.MaskRepository;
import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.ui.base.BasePresenter;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

import timber.log.Timber;

/**
 * Frame loading and downloading shared by the frame screens. Subscriptions go into the
 * disposables passed in by the view.
 */
public abstract class BaseThreeDFramePresenter<V extends ThreeDFrameContract.ThreeDFrameView>
        extends BasePresenter<V> implements ThreeDFrameContract.ThreeDFramePresenter<V> {

    protected final SchedulerProvider schedulerProvider;
    protected final MaskRepository maskRepository;

    public BaseThreeDFramePresenter(CompositeDisposable disposables, SchedulerProvider schedulerProvider,
                                    MaskRepository maskRepository) {
        super(disposables, schedulerProvider);
        this.schedulerProvider = schedulerProvider;
        this.maskRepository = maskRepository;
    }

    /**
     * Loads the frames of every source and hands them to the view.
     */
    protected void onStart() {
        // A failed load is only logged; the view gets neither groups nor a message.
        disposables.add(maskRepository.loadMasks()
                .subscribeOn(schedulerProvider.computation())
                .observeOn(schedulerProvider.ui())
                .subscribe(this::onMasksLoaded, error -> Timber.e(error, "loadMasks failed")));
    }

    private void onMasksLoaded(List<? extends Mask<?>> masks) {
        // The load can end after the view detached, so it is checked before use.
        if (view == null) {
            return;
        }
        view.setMaskGroups(masks);
    }

    @Override
    public void previewMask(Mask<?> mask, int index) {
        // The name is read once so every progress, status and log call of this download reports
        // the same frame.
        final String name = mask.getName();
        // Progress 0 is sent before subscribing to mark the download as started.
        view.addMaskProgress(index, name, 0);
        // doOnComplete runs loadDownloadedMask only when the download completes; an error goes to
        // onPreviewError instead, and these callbacks call view without a null check.
        disposables.add(maskRepository.downloadMask(mask)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .doOnComplete(() -> loadDownloadedMask(index, name))
                .subscribe(progress -> view.addMaskProgress(index, name, progress),
                        error -> onPreviewError(index, name, error)));
    }

    /**
     * Once the files are stored the frame is read back from storage and replaces the remote entry.
     */
    private void loadDownloadedMask(int index, String name) {
        // Status true is reported once the files are stored, before the read back; a failed read
        // then reports false for the same index.
        view.addMaskStatus(index, name, true);
        disposables.add(maskRepository.getMask(name)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(mask -> onPreviewDownloaded(index, name, mask),
                        error -> onPreviewError(index, name, error)));
    }

    private void onPreviewDownloaded(int index, String name, Mask<?> mask) {
        view.addMask(index, mask);
        view.showToast(R.string.download_success);
        view.logDownloadEvent(index, name, true);
    }

    /**
     * Shared by both steps, so a failure in the download or in the read back gives the same toast,
     * status false and failed log event.
     */
    private void onPreviewError(int index, String name, Throwable error) {
        Timber.d(error, "previewMask failed!");
        view.showToast(R.string.error_download_failed);
        view.addMaskStatus(index, name, false);
        view.logDownloadEvent(index, name, false);
    }
}
