/*
 * Loads mask groups and downloads single masks for the grouped picker view. loadGroups defers via
 * markPendingGroups while the picker is collapsed; otherwise it fetches groups on the computation
 * scheduler. A download streams progress to the view, and on completion waits one second and reads
 * the stored mask back from the repository. Results and errors are observed on the ui scheduler.
 * Each subscription joins the shared CompositeDisposable, so disposing it cancels pending work.
 */
package com.selbelor.lucidpix.ui.main.threedframe.group;

import timber.log.Timber;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.mask.MaskRepository;
import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.ui.main.threedframe.BaseThreeDFramePresenter;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class ThreeDFrameGroupPresenter<V extends ThreeDFrameGroupContract.GroupView>
    extends BaseThreeDFramePresenter<V>
    implements ThreeDFrameGroupContract.GroupPresenter<V> {

    public ThreeDFrameGroupPresenter(CompositeDisposable disposables, SchedulerProvider schedulerProvider, MaskRepository maskRepository) {
        super(disposables, schedulerProvider, maskRepository);
    }

    @Override
    public void start() {
        // Groups are requested before the repository is cleared. When the picker is collapsed this
        // only marks them pending.
        loadGroups();
        maskRepository.clear();
        super.onStart();
    }

    @Override
    public void refresh(){
        loadGroups();
    }

    @Override
    public void downloadMask(Mask<?> mask, int index) {
        final String code = mask.getName();
        // Progress 1 appears at once, so the item shows as downloading before the repository emits
        // anything.
        view.updateMaskProgress(index, code, 1);
        final Disposable disposable =
            maskRepository.downloadMask(mask)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .doOnComplete(() -> downloadGroupMasks(index, code))
            .subscribe(progress -> onGroupMaskProgress(index, code, progress), error -> onMaskDownloadError(index, code, error));
        disposables.add(disposable);
    }

    /**
     * Marks the download state true, then reads the mask one second later. Success updates the
     * view's mask and reports true; an error marks the state false and reports false.
     */
    private void downloadGroupMasks(int index, String code) throws Exception {
        view.setMaskDownloadState(index, code, true);
        final Disposable disposable =
            maskRepository.getMask(code)
            .delay(1, TimeUnit.SECONDS)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe(mask -> onGroupMaskDownloaded(index, code, mask),
               error -> onGroupDownloadError(index, code, error));
        disposables.add(disposable);
    }

    private void onGroupMaskProgress(int index, String code, Integer progress) throws Exception {
        view.updateMaskProgress(index, code, progress);
    }

    private void onMaskDownloadError(int index, String code, Throwable downloadError) throws Exception {
        Timber.d(downloadError, "downloadMask failed!");
        view.showToast(R.string.error_download_failed);
        view.setMaskDownloadState(index, code, false);
        view.onMaskDownloadResult(index, code, false);
    }

    private void onGroupMaskDownloaded(int index, String code, Mask group) throws Exception {
        view.updateMask(index, group);
        view.showToast(R.string.download_success);
        Timber.d("downloadMask success!");
        view.onMaskDownloadResult(index, code, true);
    }

    private void finishGroupLoading() throws Exception {
        view.hideProgress();
    }

    private void onGroupDownloadError(int index, String code, Throwable downloadError) throws Exception {
        Timber.d(downloadError, "downloadGroupMaskComplete with error!");
        view.showToast(R.string.error_download_failed);
        view.setMaskDownloadState(index, code, false);
        view.onMaskDownloadResult(index, code, false);
    }

    /**
     * An empty list is ignored, and because showLoading already cleared the mask items, the picker
     * stays empty.
     */
    private void onGroupListLoaded(List groups) throws Exception {
        Timber.d("group list size [%d]", groups.size());
        if (groups.size() > 0) {
            view.setMasks(groups);
        }
    }

    @Override
    public void loadGroups() {
        // A collapsed picker defers the fetch until onGroupsShown calls loadGroups again.
        if (!view.isGroupPickerExpanded()) {
            view.markPendingGroups();
            return;
        }
        view.showProgress();
        view.showLoading();
        final Disposable disposable =
            maskRepository.getMaskGroups()
            .subscribeOn(schedulerProvider.computation())
            .observeOn(schedulerProvider.ui())
            .doFinally(this::finishGroupLoading)
            .subscribe(this::onGroupListLoaded, error -> Timber.d(error, "loadGroups failed!"));
        disposables.add(disposable);
    }


}
