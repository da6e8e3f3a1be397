/*
 * Turns a picked photo into a 3D preview and manages mask downloads and purchase state for a photo
 * edit view. Each public entry point checks that the view is attached and, for server work, that
 * the network is up. It then shows loading and builds an RxJava chain that runs on the io or
 * computation scheduler and returns to the main thread, where private callbacks update the view
 * and hide loading. Every subscription is added to the shared disposables container. The
 * constructor registers a purchase listener with the BillingManager singleton, and detachView
 * closes the face detector, destroys billing and drops that listener before handing off to the
 * base class.
 */
package com.selbelor.lucidpix.ui.edit;

import timber.log.Timber;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.selbelor.util.AppStorage;
import com.selbelor.util.FileUtils;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.billingmodule.exceptions.PurchaseException;
import com.selbelor.lucidpix.billingmodule.exceptions.SkuException;
import com.selbelor.lucidpix.billingmodule.billing.BillingManager;
import com.selbelor.lucidpix.billingmodule.billing.PurchaseListener;
import com.selbelor.lucidpix.data.config.RemoteConfigManager;
import com.selbelor.lucidpix.data.repository.depth.DepthRepository;
import com.selbelor.lucidpix.data.repository.mask.MaskRepository;
import com.selbelor.lucidpix.facedetection.detector.FaceDetector;
import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.ui.base.progress.ElapsedProgressPresenter;
import com.selbelor.lucidpix.ui.edit.contract.PhotoEditPresenter;
import com.selbelor.lucidpix.ui.edit.contract.PhotoEditView;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.lucidpix.utils.NetworkUtils;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;
import com.selbelor.lucidpix.utils.analytics.AnalyticsLabels;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;
import com.selbelor.lucidpix.utils.worker.WorkScheduler;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;

import java.io.File;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Generic over the view type so the inherited view field exposes the PhotoEditView calls used
 * throughout; elapsed progress and completion streams come from ElapsedProgressPresenter.
 */
public final class ThreeDPreviewPresenter<V extends PhotoEditView>
        extends ElapsedProgressPresenter<V> implements PhotoEditPresenter<V> {

    /**
     * Face detector used only by convertFace; it is not final because detachView closes it and
     * sets it to null.
     */
    private FaceDetector depthRepository;
    private final MaskRepository maskRepository;
    /**
     * Source of depth bitmaps: genDepth takes a bitmap and emits the depth bitmap that is then
     * written to a file.
     */
    private final DepthRepository bitmapRepository;

    /**
     * Compared with the purchased SKU in onPurchaseSuccess to decide whether frame purchase
     * analytics are logged, and handed to the view by onPurchaseFinished on success.
     */
    String selectedSku;
    /**
     * Passed to AnalyticsLabels.getSourceName for every analytics bundle; it stays 3 until
     * setSourceType replaces it.
     */
    int sourceType = 3;
    /**
     * Set when a purchase finishes while no view is attached, so the view can ask later through
     * isPurchaseRequested; only completeElapsedProgress clears it.
     */
    boolean purchaseRequested = false;

    /**
     * Package visible and set to null in detachView, which is why isSkuPurchased and
     * isBillingReady check it first.
     */
    BillingManager billingManager;
    private PurchaseListener billingListener;

    public ThreeDPreviewPresenter(io.reactivex.disposables.CompositeDisposable compositeDisposable, SchedulerProvider helper,
                                  MaskRepository maskRepository, DepthRepository bitmapRepository, FaceDetector depthRepository) {
        super(compositeDisposable, helper);
        this.maskRepository = maskRepository;
        this.bitmapRepository = bitmapRepository;
        this.depthRepository = depthRepository;

        billingManager = BillingManager.getInstance();
        // In a newly built instance the field has no initializer and is still null here, so a
        // listener is always created.
        if (billingListener == null) {
            billingListener = new PurchaseListener() {
                @Override
                public final void onBillingConnected() {
                    Timber.d("onBillingClientSetupFinished");
                }
                @Override
                public final void onPurchaseSuccess(Purchase purchase, boolean subscribed, SkuDetails details) {
                    // Analytics are logged only when the bought SKU equals selectedSku and
                    // subscribed is false. For example, with selectedSku "a" and a purchase of
                    // "a", one bundle goes to three events. The call to onPurchaseFinished(true)
                    // below runs in every case, including a null purchase.
                    if (purchase != null) {
                        if (purchase.getSku().equals(selectedSku) && !subscribed) {
                            Bundle params = new Bundle();
                            params.putString("item_name", purchase.getSku());
                            params.putString("type", "type_frame");
                            params.putString("price", details.getPrice());
                            params.putString("currency", details.getPriceCurrencyCode());
                            params.putString("source", AnalyticsLabels.getSourceName(sourceType));
                            AnalyticsHub.logEventWithParams("iab_purchase_success", params);
                            AnalyticsHub.logEventWithParams("iab_purchase_success_frame", params);
                            AnalyticsHub.logPurchase("iab_purchase_success", params);
                        }
                    }
                    onPurchaseFinished(true);
                }
                @Override
                public final void onPurchaseFinished(boolean added) {
                    // With a view attached, success sends selectedSku and failure sends an empty
                    // string. With no view the flag is set, even when added is false.
                    if (isViewAttached2()) view.setPurchasedSku(added? selectedSku : "");
                    else purchaseRequested = true;
                }
                @Override
                public final void onConsumeResult(String token, int responseCode) {
                    // Any consume result clears the purchased SKU on the view; the token and
                    // response code are not checked.
                    if (isViewAttached2()) view.setPurchasedSku("");
                }
                @Override
                public final void onRetry() {
                    if (isViewAttached2()) {
                        // Each cached non-null purchase is pushed in turn, so with several
                        // purchases the view ends up holding the last SKU in cache order.
                        for (Purchase purchase : billingManager.purchaseCache.getPurchases()) {
                            if (purchase != null) view.setPurchasedSku(purchase.getSku());
                        }
                    }
                }
            };
        }
        // The manager is given the listener at construction, so purchase callbacks can arrive
        // before any view is attached; the isViewAttached2 checks above guard against that.
        billingManager.initialize(billingListener);
    }

    @Override
    public final void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Every analytics bundle built here carries the current source name plus one extra pair. For
     * example, ("error_msg", "timeout") yields a bundle with source and error_msg=timeout.
     */
    private Bundle createSourceBundle(String key, String value) {
        Bundle params = new Bundle();
        params.putString("source", AnalyticsLabels.getSourceName(sourceType));
        params.putString(key, value);
        return params;
    }

    @Override
    public final void convertFace(final Bitmap bitmap) {
        Timber.d("convertBitmapFor3dFace");
        if (!isViewAttached2()) return;
        Context context = view.getContext();
        if (!NetworkUtils.isConnected(context)) {
            view.showError(R.string.error_no_network);
            return;
        }
        view.showLoading();

        // Detection runs on the computation scheduler and both callbacks run on the main thread,
        // where the view can be touched.
        final io.reactivex.disposables.Disposable disposable = depthRepository.hasQualifiedFace(bitmap)
                .subscribeOn(helper.computation())
                .observeOn(helper.mainThread())
                .subscribe(hasQualifiedFace -> onFaceConverted(bitmap, hasQualifiedFace),
                        throwable -> onFaceConvertError(throwable));
        disposables.add(disposable);
    }

    private void onFaceConverted(Bitmap bitmap, Boolean hasQualifiedFace) throws Exception {
        // A qualified face sends the same bitmap into the full preview path with no mask id. That
        // path repeats the attach and network checks and shows loading again, so loading is not
        // hidden here.
        if (hasQualifiedFace) {
            convertBitmapForPreview(bitmap, null);
        } else {
            view.showFaceNotFound(true);
            hideProgress();
        }
    }

    /**
     * Any detection failure is reported to the user the same way as a photo with no face.
     */
    private void onFaceConvertError(Throwable throwable) throws Exception {
        Timber.e(throwable, "convertBitmapFor3dFace");
        view.showFaceNotFound(true);
        hideProgress();
    }

    @Override
    public final void savePreviewBitmap(Bitmap bitmap, Mask<?> imageMask) {
        Timber.d("saveBitmapFor3dPreview");
        if (bitmap == null || imageMask == null) {
            Context context = view.getContext();
            String errorMessage = context.getString(R.string.error_generate_preview);
            view.showErrorMessage(errorMessage);
            return;
        }

        view.showLoading();
        Observable<File> maskFileObservable;
        if (imageMask.isResource()) {
            // For a resource mask getDepthSource holds the resource id, and for a file mask it
            // holds a path string; both casts rely on that.
            int maskId = (Integer) imageMask.getDepthSource();
            Context context = view.getContext();
            // Read the size now so the mask is decoded to match the source bitmap
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            maskFileObservable = Observable.create((ObservableOnSubscribe<Bitmap>) e ->
                    loadBitmapResourceRx(maskId, context, width, height, e))
                    .flatMap(bmp -> convertBitmapForDepthFile(bmp));
        } else if (imageMask.isFile()) {
            maskFileObservable = Observable.just(new File((String) imageMask.getDepthSource()));
        } else {
            throw new IllegalArgumentException("un-implement mask here!!!");
        }

        // zip emits one pair, source file first and mask file second, only after both sides emit.
        // An error on either side goes straight to onPreviewSaveError.
        final Observable<Pair<File, File>> maskReq = Observable.zip(convertBitmapToFile(bitmap), maskFileObservable,
                        (sourceImage, maskFile) -> createFilePair(sourceImage, maskFile));
        final io.reactivex.disposables.Disposable disposable = maskReq
                .subscribeOn(helper.io())
                .observeOn(helper.mainThread())
                .subscribe(files -> onPreviewFilesReady(imageMask, files),
                        throwable -> onPreviewSaveError(throwable));
        disposables.add(disposable);
    }

    /**
     * The upload is scheduled only while remote feature 1 is enabled, and it carries the source
     * path and mask id but no depth path. The preview then gets the mask file in place of a depth
     * file and a null mask id.
     */
    private void onPreviewFilesReady(Mask<?> imageMask, Pair<File, File> files) throws Exception {
        RemoteConfigManager prefs = RemoteConfigManager.getInstance();
        if (prefs.isFeatureEnabled(1)) {
            WorkScheduler.scheduleUpload(files.first.getAbsolutePath(), null, null, imageMask.getId());
        }
        Timber.d("saveBitmapFor3dPreview: %s, %s", files.first.getAbsolutePath(), files.second.getAbsolutePath());
        hideProgress();
        view.showPreview(files.first, files.second, null);
    }

    /**
     * The raw cause is only logged; the user always sees the generic preview error.
     */
    private void onPreviewSaveError(Throwable throwable) throws Exception {
        Timber.e(throwable, "saveBitmapFor3dPreview error");
        String errorMessage = view.getContext().getString(R.string.error_generate_preview);
        view.showErrorMessage(errorMessage);
        hideProgress();
    }

    @Override
    public final void convertBitmapForPreview(final Bitmap bitmap, final String imageMaskId) {
        Timber.d("convertBitmapFor3dPreview.!isViewAttached() =%b", (!isViewAttached2()));
        if (!isViewAttached2()) return;
        if (!NetworkUtils.isConnected(view.getContext())) {
            view.showError(R.string.error_no_network);
            return;
        }
        view.showLoading();

        final Observable<File> sourceReq = convertBitmapToFile(bitmap);
        // Depth generation and the temp file write are chained, so the depth side emits a file
        // only after genDepth succeeds.
        final Observable<File> depthReq = bitmapRepository.genDepth(bitmap).flatMap(this::convertBitmapForDepth);
        // The three-way zip waits for the source file, the depth file and a progress value. The
        // timeout covers the whole zipped stream. For example, a configured timeout of 10000 ms
        // allows 12000 ms before a TimeoutException.
        final io.reactivex.disposables.Disposable disposable = Observable.zip(sourceReq, depthReq, attachProgressElapsed(),
                (sourceImage, depthFile, hasError) -> createFilePairWithFlag(sourceImage, depthFile, hasError))
            .subscribeOn(helper.io()).timeout(getExpectedDurationMs(), TimeUnit.MILLISECONDS, helper.io())
            .observeOn(helper.mainThread())
            .map(files -> fetchRemoteDepth(imageMaskId, files))
            .doOnDispose(this::showPreviewFailure)
            .doFinally(this::showPreviewSuccess)
            .subscribe(files -> convertPairFor3dPreview(imageMaskId, files),
                throwable -> handleConvertError(throwable));
        disposables.add(disposable);
    }

    @Override
    public final void recoverDepthThenPreview(final String sourcePath) {
        Timber.d("recoveryDepthThenPreview.!isViewAttached() =%b", (!isViewAttached2()));
        if (!isViewAttached2()) return;
        if (TextUtils.isEmpty(sourcePath) || !FileUtils.fileExists(sourcePath)) return;
        Context context = view.getContext();
        if (!NetworkUtils.isConnected(context)) {
            view.showError(R.string.error_no_network);
            return;
        }
        view.showLoading();

        final File sourceFile = new File(sourcePath);
        // The bitmap is reloaded from the file, its depth is generated, and the depth is written
        // to a cache file derived from the source file; the source file itself is reused rather
        // than copied.
        final Observable<File> sourceReq = BitmapUtils.loadBitmapRx(LucidPixApplication.getAppContext(), sourceFile)
                .flatMap(bitmapRepository::genDepth)
                .flatMap(bmp -> saveBitmapToFileObservable(sourceFile, bmp));

        // This zip has only two inputs because the source file already exists. The pair always
        // uses the original sourceFile, and recovery never carries a mask id, so null goes to both
        // fetchRemoteDepth and applyRecoveryPreview.
        final io.reactivex.disposables.Disposable disposable = Observable.zip(sourceReq, attachProgressElapsed(),
                        (depthFile, hasError) -> createFilePairWithFlagStatic(sourceFile, depthFile, hasError))
                .subscribeOn(helper.io()).timeout(getExpectedDurationMs(), TimeUnit.MILLISECONDS, helper.io())
                .observeOn(helper.mainThread())
                .map(pair -> fetchRemoteDepth(null, pair))
                .doOnDispose(this::showPreviewAfterRecovery)
                .doFinally(this::finishRecoveryPreview)
                .subscribe(pair -> applyRecoveryPreview(null, pair),
                        throwable -> handleRecoveryError(throwable));
        disposables.add(disposable);
    }

    /**
     * Runs after a download completes. It reads the stored mask after a one-second delay and then
     * updates the list entry at the same position. The delay means the loading state set first
     * stays visible for at least that long.
     */
    private void loadMask(int position, String imageMaskId) throws Exception {
        view.setMaskLoading(position, imageMaskId, true);
        final io.reactivex.disposables.Disposable disposable = maskRepository.getMask(imageMaskId)
                .delay(1L, TimeUnit.SECONDS)
                .subscribeOn(helper.io())
                .observeOn(helper.mainThread())
                .subscribe(mask -> onMaskDownloaded(position, imageMaskId, mask),
                        throwable -> onMaskDownloadError(position, imageMaskId, throwable));
        disposables.add(disposable);
    }

    /**
     * Same sequence as loadMask but for entries in the group list, using the group setters on the
     * view.
     */
    private void loadGroupMask(int position, String imageMaskId) throws Exception {
        view.setGroupMaskLoading(position, imageMaskId, true);
        final io.reactivex.disposables.Disposable disposable = maskRepository.getMask(imageMaskId)
                .delay(1L, TimeUnit.SECONDS)
                .subscribeOn(helper.io())
                .observeOn(helper.mainThread())
                .subscribe(mask -> onGroupMaskDownloaded(position, imageMaskId, mask),
                        throwable -> onGroupMaskDownloadError(position, imageMaskId, throwable));
        disposables.add(disposable);
    }

    /**
     * The view gets the new mask before it is marked downloaded, so the entry already holds the
     * mask when its state flips.
     */
    private void onMaskDownloaded(int position, String imageMaskId, Mask<?> mask) throws Exception {
        view.updateMask(position, mask);
        view.showToast(R.string.download_success);
        Timber.d("downloadMask success!");
        view.setMaskDownloaded(position, imageMaskId, true);
    }

    private void onGroupMaskDownloaded(int position, String imageMaskId, Mask<?> mask) throws Exception {
        view.updateGroupMask(position, mask);
        view.showToast(R.string.download_success);
        Timber.d("downloadMask success!");
        view.setGroupMaskDownloaded(position, imageMaskId, true);
    }

    /**
     * Clears both the loading and downloaded flags so the group entry returns to its
     * not-downloaded state.
     */
    private void onGroupMaskDownloadError(int position, String imageMaskId, Throwable e) throws Exception {
        Timber.d(e, "downloadGroupMaskComplete with error!");
        view.showToast(R.string.error_download_failed);
        view.setGroupMaskLoading(position, imageMaskId, false);
        view.setGroupMaskDownloaded(position, imageMaskId, false);
    }

    /**
     * Cold observable: nothing is written until subscription. Each subscription writes a new temp
     * file through saveTempBitmap.
     */
    private static Observable<File> convertBitmapToFile(Bitmap bitmap) {
        return Observable.create((ObservableOnSubscribe<File>) e -> saveTempBitmap(bitmap, e));
    }

    /**
     * Wraps convertBitmapToFile in a method with the flatMap signature used for resource masks.
     */
    private ObservableSource<File> convertBitmapForDepthFile(Bitmap mask) throws Exception {
        return convertBitmapToFile(mask);
    }

    /**
     * Same wrapper as convertBitmapForDepthFile, used as a method reference for the depth bitmap
     * in convertBitmapForPreview.
     */
    private ObservableSource<File> convertBitmapForDepth(Bitmap mask) throws Exception {
        return convertBitmapToFile(mask);
    }

    /**
     * Decodes a drawable mask scaled toward the requested size. A null id or a failed decode ends
     * in an error, never an empty completion.
     */
    private static void loadBitmapResourceRx(Integer maskId, Context context, int reqWidth, int reqHeight, ObservableEmitter e) throws Exception {
        Timber.d("loadBitmapResourceRx");
        Bitmap result = null;
        if (maskId != null) {
            Resources resources = context.getResources();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the bounds to pick a sample size
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, maskId, options);
            // The sample size is chosen from the bounds and the requested size. An inSampleSize of
            // 2 decodes at half the width and half the height, which keeps large masks from being
            // decoded at full size.
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            result = BitmapFactory.decodeResource(resources, maskId, options);
        }
        // A null result covers both a missing id and a decode that failed.
        if (result != null) {
            e.onNext(result);
            e.onComplete();
            return;
        }
        e.onError(new NullPointerException("loadBitmapResourceRx failed"));
    }

    /**
     * Deferred like convertBitmapToFile: the depth file is written only when the recovery chain
     * subscribes.
     */
    private ObservableSource<File> saveBitmapToFileObservable(File imageFile, Bitmap bitmap) throws Exception {
        return Observable.create((ObservableOnSubscribe<File>) e -> saveProtractedBitmap(imageFile, bitmap, e));
    }

    /**
     * The Boolean from the progress stream is accepted so the method fits the zip combiner, but it
     * is not stored in the pair.
     */
    private static Pair<File, File> createFilePairWithFlagStatic(File sourceImage, File depthFile, Boolean hasError) throws Exception {
        return new Pair<>(sourceImage, depthFile);
    }

    /**
     * Same shape as the recovery variant; the pair holds the source file first and the depth file
     * second.
     */
    private static Pair<File, File> createFilePairWithFlag(File sourceImage, File depthFile, Boolean hasError) throws Exception {
        return new Pair<>(sourceImage, depthFile);
    }

    /**
     * Source image first and mask second; onPreviewFilesReady reads them in that order.
     */
    private static Pair<File, File> createFilePair(File sourceImage, File maskFile) throws Exception {
        return new Pair<>(sourceImage, maskFile);
    }

    /**
     * Runs in subscribe after the map step. It schedules an upload with both paths and the mask id
     * only while remote feature 3 is enabled, and otherwise only logs.
     */
    private static void convertPairFor3dPreview(String imageMaskId, Pair<File, File> files) throws Exception {
        RemoteConfigManager prefs = RemoteConfigManager.getInstance();
        if (prefs.isFeatureEnabled(3)) {
            WorkScheduler.scheduleUpload(files.first.getAbsolutePath(), files.second.getAbsolutePath(), imageMaskId, null);
        }
        Timber.d("convertBitmapFor3dPreview: %s, %s", files.first.getAbsolutePath(), files.second.getAbsolutePath());
    }

    /**
     * Runs on the main thread inside map. It starts a separate completion subscription that will
     * show the preview, then returns the pair unchanged so the subscriber still receives it.
     */
    private Pair<File, File> fetchRemoteDepth(String imageMaskId, Pair<File, File> files) throws Exception {
        Timber.d("getRemoteDepth: %s, %s", files.first.getAbsolutePath(), files.second.getAbsolutePath());
        convertPairForPreview(files, imageMaskId);
        return files;
    }

    /**
     * When the completion from scheduleCompletion fires, the preview is shown before the success
     * log. An error from it is logged and then handled like a failed conversion, so the user sees
     * the mapped error message.
     */
    private void convertPairForPreview(Pair<File, File> files, String imageMaskId) {
        final io.reactivex.disposables.Disposable disposable = scheduleCompletion()
                .doOnComplete(() -> showRemoteDepthPreview(files, imageMaskId))
                .subscribe(() -> logDepthReceived(), throwable -> {
                    logRemoteDepthError(throwable);
                    handleConvertError(throwable);
                });
        disposables.add(disposable);
    }

    /**
     * The view is prepared, loading is hidden, and the preview is shown in that order. The mask id
     * may be null when the caller had none.
     */
    private void showRemoteDepthPreview(Pair<File, File> files, String imageMaskId) throws Exception {
        view.preparePreview();
        view.hideLoading();
        view.showPreview(files.first, files.second, imageMaskId);
    }

    /**
     * Mirror of convertPairFor3dPreview for the recovery path; it uses the same feature switch but
     * a different log tag.
     */
    private static void applyRecoveryPreview(String imageMaskId, Pair<File, File> files) throws Exception {
        RemoteConfigManager prefs = RemoteConfigManager.getInstance();
        if (prefs.isFeatureEnabled(3)) {
            WorkScheduler.scheduleUpload(files.first.getAbsolutePath(), files.second.getAbsolutePath(), imageMaskId, null);
        }
        Timber.d("recoveryDepthThenPreview: %s, %s", files.first.getAbsolutePath(), files.second.getAbsolutePath());
    }

    /**
     * Maps a failure to a user message and an analytics label. UnknownHostException is checked
     * before the general network test, so DNS failures get error_no_internet and "no_internet"
     * instead of the server timeout message. For example, a TimeoutException gives
     * error_server_timeout and "timeout". Loading is hidden last in every branch.
     */
    private void handleConvertError(Throwable throwable) throws Exception {
        String message;
        if (throwable instanceof TimeoutException) {
            // A new TimeoutException is logged with the network summary as its message, so the log
            // shows the connection state at the moment of the timeout.
            Timber.e(new TimeoutException("convertBitmapFor3dPreview timeout"), NetworkUtils.getNetworkSummary());
            message = view.getContext().getString(R.string.error_server_timeout);
            AnalyticsHub.logEventWithParams("threeD_convert_error", createSourceBundle("error_msg", "timeout"));
        } else if (throwable instanceof UnknownHostException) {
            Timber.e(throwable, "convertBitmapFor3dPreview dns failed: %s", NetworkUtils.getNetworkSummary());
            message = view.getContext().getString(R.string.error_no_internet);
            AnalyticsHub.logEventWithParams("threeD_convert_error", createSourceBundle("error_msg", "no_internet"));
        } else if (NetworkUtils.isNetworkException(throwable)) {
            Timber.e(throwable, "convertBitmapFor3dPreview network issue: %s", NetworkUtils.getNetworkSummary());
            message = view.getContext().getString(R.string.error_server_timeout);
            AnalyticsHub.logEventWithParams("threeD_convert_error", createSourceBundle("error_msg", "network_issue"));
        } else {
            // Unknown errors are wrapped so the original throwable is kept as the cause in the
            // log.
            Timber.e(new Exception("convertBitmapFor3dPreview error", throwable));
            message = view.getContext().getString(R.string.error_generate_preview);
            AnalyticsHub.logEventWithParams("threeD_convert_error", createSourceBundle("error_msg", "unknown"));
        }
        view.showErrorMessage(message);
        hideProgress();
    }

    /**
     * Same mapping as handleConvertError, with recovery log tags. The analytics event name and
     * labels are identical, so both paths report as threeD_convert_error.
     */
    private void handleRecoveryError(Throwable throwable) throws Exception {
        String message;
        if (throwable instanceof TimeoutException) {
            Timber.e(new TimeoutException("recoveryDepthThenPreview timeout"), NetworkUtils.getNetworkSummary());
            message = view.getContext().getString(R.string.error_server_timeout);
            AnalyticsHub.logEventWithParams("threeD_convert_error", createSourceBundle("error_msg", "timeout"));
        } else if (throwable instanceof UnknownHostException) {
            Timber.e(throwable, "recoveryDepthThenPreview dns failed: %s", NetworkUtils.getNetworkSummary());
            message = view.getContext().getString(R.string.error_no_internet);
            AnalyticsHub.logEventWithParams("threeD_convert_error", createSourceBundle("error_msg", "no_internet"));
        } else if (NetworkUtils.isNetworkException(throwable)) {
            Timber.e(throwable, "recoveryDepthThenPreview network issue: %s", NetworkUtils.getNetworkSummary());
            message = view.getContext().getString(R.string.error_server_timeout);
            AnalyticsHub.logEventWithParams("threeD_convert_error", createSourceBundle("error_msg", "network_issue"));
        } else {
            Timber.e(new Exception("recoveryDepthThenPreview error", throwable));
            message = view.getContext().getString(R.string.error_generate_preview);
            AnalyticsHub.logEventWithParams("threeD_convert_error", createSourceBundle("error_msg", "unknown"));
        }
        view.showErrorMessage(message);
        hideProgress();
    }

    /**
     * Billing failures of the two billing exception types are dropped quietly, and every other
     * throwable is logged as an error. Used by restorePurchases and loadGroupList.
     */
    private static void logUnexpectedError(Throwable throwable) throws Exception {
        if (!(throwable instanceof SkuException) && !(throwable instanceof PurchaseException)) {
            Timber.e(throwable);
        }
    }

    /**
     * The depth file path comes from the source file through FileUtils, so a rebuilt depth lands
     * in a predictable cache location. Success is judged by FileUtils.depthFileExists, not by a
     * plain exists check.
     */
    private static void saveProtractedBitmap(File sourceFile, Bitmap mask, ObservableEmitter e) throws Exception {
        Timber.d("saveProtractedBitmapRx");
        File depthFile = FileUtils.getCacheDepthFile(sourceFile);
        BitmapUtils.saveBitmap(mask, depthFile);
        Timber.d("depth: %s", depthFile.getAbsolutePath());
        if (!FileUtils.depthFileExists(depthFile)) {
            e.onError(new Exception("saveProtractedBitmapRx failed"));
            return;
        }
        e.onNext(depthFile);
        e.onComplete();
    }

    /**
     * A fresh temp file is requested on every call. If the file is missing after the save, the
     * emitter gets an error instead of a value.
     */
    private static void saveTempBitmap(Bitmap bitmap, ObservableEmitter e) throws Exception {
        Timber.d("saveTempBitmapRx");
        File imageFile = AppStorage.getInstance().newTempImageFile();
        BitmapUtils.saveBitmap(bitmap, imageFile);
        if (!imageFile.exists()) {
            e.onError(new Exception("saveTempBitmapRx failed"));
            return;
        }
        e.onNext(imageFile);
        e.onComplete();
    }

    private static void logDepthReceived() throws Exception {
        Timber.d("onRemoteDepthReceived success!");
    }

    private static void logRemoteDepthError(Throwable throwable) throws Exception {
        Timber.d(throwable, "onRemoteDepthReceived with error!");
    }

    @Override
    public final void restorePurchases() {
        final io.reactivex.disposables.Disposable disposable = billingManager.observePurchases()
                .subscribeOn(helper.mainThread())
                .observeOn(helper.mainThread())
                .subscribe(purchases -> onPurchasesRestored(purchases),
                        throwable -> logUnexpectedError(throwable));
        disposables.add(disposable);
    }

    /**
     * A null list is ignored; otherwise every SKU is pushed in order, leaving the last one on the
     * view.
     */
    private void onPurchasesRestored(List<Purchase> purchases) throws Exception {
        if (purchases != null) {
            for (Purchase sku : purchases) {
                Timber.d("onResume skuId: %s", sku.getSku());
                view.setPurchasedSku(sku.getSku());
            }
        }
    }

    @Override
    public final void downloadMask(Mask<?> mask, int position) {
        final String imageMaskId = mask.getId();
        view.setMaskProgress(position, imageMaskId, 0);

        final io.reactivex.disposables.Disposable disposable = maskRepository.downloadMask(mask)
                .subscribeOn(helper.io())
                .observeOn(helper.mainThread())
                .doOnComplete(() -> loadMask(position, imageMaskId))
                .subscribe(progress -> onMaskDownloadProgress(position, imageMaskId, progress),
                        throwable -> onMaskFailed(position, imageMaskId, throwable));
        disposables.add(disposable);
    }

    private void onGroupMaskDownloadProgress(int position, String imageMaskId, Integer progress) throws Exception {
        view.setGroupMaskProgress(position, imageMaskId, progress);
    }

    private void onGroupMaskFailed(int position, String imageMaskId, Throwable e) throws Exception {
        Timber.d(e, "downloadMask failed!");
        view.showToast(R.string.error_download_failed);
        view.setGroupMaskLoading(position, imageMaskId, false);
        view.setGroupMaskDownloaded(position, imageMaskId, false);
    }

    @Override
    public final void startGroupMaskDownload(Mask<?> mask, int position) {
        String imageMaskId = mask.getId();
        view.setGroupMaskProgress(position, imageMaskId, 1);
        final io.reactivex.disposables.Disposable disposable = maskRepository.downloadMask(mask)
                .subscribeOn(helper.io())
                .observeOn(helper.mainThread())
                .doOnComplete(() -> loadGroupMask(position, imageMaskId))
                .subscribe(progress -> onGroupMaskDownloadProgress(position, imageMaskId, progress),
                        throwable -> onGroupMaskFailed(position, imageMaskId, throwable));
        disposables.add(disposable);
    }

    /**
     * Failure while reading the mask after download; the view sees the same reset as a failed
     * download.
     */
    private void onMaskDownloadError(int position, String imageMaskId, Throwable throwable) throws Exception {
        Timber.d(throwable, "downloadMaskComplete with error!");
        view.showToast(R.string.error_download_failed);
        view.setMaskLoading(position, imageMaskId, false);
        view.setMaskDownloaded(position, imageMaskId, false);
    }

    private void onMaskDownloadProgress(int position, String imageMaskId, Integer progress) throws Exception {
        view.setMaskProgress(position, imageMaskId, progress);
    }

    /**
     * Failure of the download stream itself; the toast and flag reset match onMaskDownloadError.
     */
    private void onMaskFailed(int position, String imageMaskId, Throwable throwable) throws Exception {
        Timber.d(throwable, "downloadMask failed!");
        view.showToast(R.string.error_download_failed);
        view.setMaskLoading(position, imageMaskId, false);
        view.setMaskDownloaded(position, imageMaskId, false);
    }

    @Override
    public final int getExpectedDurationMs() {
        // Configured timeout plus a fixed 2000 ms margin
        return (int)RemoteConfigManager.getInstance().getTimeoutMs() + 2000;
    }

    /**
     * True when the SKU was bought. It is false after detachView.
     */
    @Override
    public final boolean isSkuPurchased(String sku) {
        return billingManager != null && billingManager.isPurchased(sku);
    }

    @Override
    public final void loadGroupList() {
        if (!view.canLoadGroups()) {
            view.showGroupsUnavailable();
            return;
        }

        view.showLoading();
        view.prepareGroupList();

        final io.reactivex.disposables.Disposable disposable = maskRepository.getMaskGroups()
                .subscribeOn(helper.computation())
                .observeOn(helper.mainThread())
                .doFinally(() -> hideProgress())
                .subscribe(maskGroups -> showGroupList(maskGroups), throwable -> logUnexpectedError(throwable));
        disposables.add(disposable);
    }

    /**
     * The list is raw and passed through as is. An empty list leaves the view unchanged, apart
     * from the log line.
     */
    private void showGroupList(List maskGroups) throws Exception {
        Timber.d("group list size [%d]", maskGroups.size());
        if (maskGroups.size() > 0) {
            view.setMaskGroups(maskGroups);
        }
    }

    /**
     * The shared final step of every chain that showed loading.
     */
    private void hideProgress() throws Exception {
        view.hideLoading();
    }

    @Override
    public final boolean isBillingReady() {
        return billingManager != null && billingManager.hasWatermarkRemoval();
    }

    /**
     * This method and the three after it all end the conversion on the view. The preview chains
     * call them on disposal and on completion or error.
     */
    private void showPreviewSuccess() throws Exception {
        view.finishConversion();
    }

    private void showPreviewFailure() throws Exception {
        view.finishConversion();
    }

    private void showPreviewAfterRecovery() throws Exception {
        view.finishConversion();
    }

    private void finishRecoveryPreview() throws Exception {
        view.finishConversion();
    }

    @Override
    public final boolean isPurchaseRequested() {
        return purchaseRequested;
    }

    @Override
    public final void completeElapsedProgress() {
        purchaseRequested = false;
    }

    @Override
    public final void detachView() {
        if (depthRepository != null) {
            depthRepository.close();
            depthRepository = null;
        }
        if (billingManager != null) {
            billingManager.destroy();
            billingManager = null;
        }
        billingListener = null;
        super.detachView();
    }

    @Override
    public final String getSelectedSku() {
        return selectedSku;
    }

    /**
     * The SKU of the frame the user picked; a purchase of it is logged and handed back to the view.
     */
    @Override
    public final void setSelectedSku(String sku) {
        selectedSku = sku;
    }
}
