/*
 * Prepares a colour and depth pair for posting and then posts it. processImages has the repository
 * make copies, with a watermark when a resource is given, optionally saves them to the gallery,
 * stores the source and copies, and hands the copies to the view, which calls submitPost with its
 * caption. Loading and disabled views set at the start are undone only in onSubmitted, reached on
 * a post result or on any failure.
 */
package com.selbelor.lucidpix.ui.post2Gallery.post.preview;

import android.util.Pair;

import androidx.annotation.Nullable;

import com.selbelor.lucidpix.data.repository.DataRepository;
import com.selbelor.lucidpix.ui.base.BasePresenter;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import timber.log.Timber;

/**
 * Makes the pair ready to post (watermark, optional save into the gallery), hands the copies to the
 * view, which posts them with its caption through submitPost.
 */
public class PostPreviewPresenter<V extends PostPreviewContract.PostView> extends BasePresenter<V>
        implements PostPreviewContract.PostPresenter<V> {

    private final DataRepository repository;
    private boolean saveToLocal;
    /**
     * The pair last handed to processImages that produced processed; null until a run succeeds.
     */
    @Nullable
    private Pair<String, String> source;
    /**
     * The copies made from source, compared with incoming paths to recognise a retry.
     */
    @Nullable
    private Pair<String, String> processed;

    public PostPreviewPresenter(CompositeDisposable disposables, SchedulerProvider helper, DataRepository repository) {
        super(disposables, helper);
        this.repository = repository;
    }

    @Override
    public void processImages(String rgbImagePath, String depthImagePath, @Nullable Integer watermarkRes,
                              boolean alreadySaved) {
        if (!isViewAttached2()) {
            return;
        }
        // A retry comes back with the copies the view was given: they are made again from their
        // source, so the watermark is drawn once.
        Pair<String, String> pair = new Pair<>(rgbImagePath, depthImagePath);
        // Example: a call with (a.jpg, a_d.png) yields copies (c.jpg, c_d.png); a later call with
        // (c.jpg, c_d.png) equals processed, so from is (a.jpg, a_d.png) again.
        final Pair<String, String> from = pair.equals(processed) ? source : pair;
        // saveToLocal is read when the call starts, so a later setSaveToLocal affects only later
        // runs.
        final boolean save = saveToLocal && !alreadySaved;
        view.showLoading();
        view.onEnableViews(false);
        // map drops saveToGallery's file so the chain keeps emitting the copies pair; an error in
        // either step reaches onSubmitFailed.
        disposables.add(repository.processImages(from.first, from.second, watermarkRes)
                .flatMap(copies -> save
                        ? repository.saveToGallery(copies.first, copies.second).map(file -> copies)
                        : Observable.just(copies))
                .subscribeOn(helper.io())
                .observeOn(helper.ui())
                .subscribe(copies -> onImagesProcessed(from, copies), this::onSubmitFailed));
    }

    private void onImagesProcessed(Pair<String, String> from, Pair<String, String> copies) {
        // Stored before the view check, so a retry after the view comes back still finds the
        // original pair.
        source = from;
        processed = copies;
        if (!isViewAttached2()) {
            return;
        }
        view.setRgbImagePath(copies.first);
        view.setDepthImagePath(copies.second);
        // Loading stays shown here; it is hidden when the posting started by the view ends in
        // onSubmitted.
        view.submitPostWithCaption();
    }

    @Override
    public void submitPost(String rgbImagePath, String depthImagePath, String caption, boolean isPublic) {
        Timber.d("postPreview:submitPost public[%b] [%s]", isPublic, caption);
        disposables.add(repository.submitPost(rgbImagePath, depthImagePath, caption, isPublic)
                .subscribeOn(helper.io())
                .observeOn(helper.ui())
                .subscribe(this::onSubmitted, this::onSubmitFailed));
    }

    private void onSubmitted(boolean result) {
        if (!isViewAttached2()) {
            return;
        }
        view.hideLoading();
        view.onEnableViews(true);
        view.onSubmitResult(result);
    }

    private void onSubmitFailed(Throwable error) {
        Timber.e(error, "postPreview:submit");
        onSubmitted(false);
    }

    @Override
    public void setSaveToLocal(boolean saveToLocal) {
        this.saveToLocal = saveToLocal;
    }

    /**
     * Drops the work still running.
     */
    @Override
    public void clear() {
        // clear rather than dispose, so the same disposables can take new subscriptions later;
        // source and processed are kept.
        disposables.clear();
    }
}
