/*
 * submit shows loading, then runs repository.post on the io scheduler and delivers its boolean
 * result to showResult on the ui scheduler. An error is logged and reported as a failed result.
 * Every view call is guarded by isViewAttached2, so a result that arrives after onDetach is
 * dropped. The subscription is added to the shared CompositeDisposable.
 */
package com.selbelor.lucidpix.ui.share2gallery;

import com.selbelor.lucidpix.data.repository.PostRepository;
import com.selbelor.lucidpix.ui.base.BasePresenter;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import io.reactivex.disposables.CompositeDisposable;
import timber.log.Timber;

/**
 * Posts the pair through the PostRepository and reports the outcome to the view.
 */
public class Share2GalleryPresenter<V extends Share2GalleryContract.View> extends BasePresenter<V>
        implements Share2GalleryContract.Presenter<V> {

    private final PostRepository repository;

    public Share2GalleryPresenter(CompositeDisposable disposables, SchedulerProvider helper, PostRepository repository) {
        super(disposables, helper);
        this.repository = repository;
    }

    @Override
    public void onAttach(V view) {
        attachView(view);
    }

    @Override
    public void onDetach() {
        detachView();
    }

    @Override
    public void submit(String colorPath, String depthPath, String title) {
        // With no attached view, nothing is posted and no loading is shown.
        if (!isViewAttached2()) {
            return;
        }
        view.showLoading();
        disposables.add(repository.post(colorPath, depthPath, title, true)
                .subscribeOn(helper.io())
                .observeOn(helper.ui())
                .subscribe(this::showResult, this::onSubmitFailed));
    }

    /**
     * Hides loading before showing the outcome, so the view never shows both at the same time.
     */
    private void showResult(boolean succeed) {
        if (!isViewAttached2()) {
            return;
        }
        view.hideLoading();
        view.showResult(succeed);
    }

    /**
     * A failure takes the same path as a false result: loading is hidden, then the view gets
     * showResult(false).
     */
    private void onSubmitFailed(Throwable error) {
        Timber.e(error, "s2g:submit");
        showResult(false);
    }
}
