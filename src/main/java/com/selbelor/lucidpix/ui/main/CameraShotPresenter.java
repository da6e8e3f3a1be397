/*
 * Turns a camera shot into a pair of saved image files and hands them to the view, and keeps the
 * view in step with billing and remote config. With a mask, the camera JPEG is merged with the
 * mask image and saved. That file is zipped with a saved copy of the mask's depth image. Without a
 * mask, the JPEG is decoded and passed to the depth repository, and the bitmap and its depth
 * result are saved as two files. Each chain starts on the io scheduler under a remote-config
 * timeout, and its subscription joins the shared disposables bag, so stopProgress cancels it. A
 * billing listener built in the constructor turns purchase, consume and retry events into
 * purchased SKUs on the view, and the sku field set by a masked shot links the two parts.
 */
package com.selbelor.lucidpix.ui.main;

import timber.log.Timber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Pair;
import android.util.Size;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.billingmodule.billing.BillingManager;
import com.selbelor.lucidpix.billingmodule.billing.PurchaseListener;
import com.selbelor.lucidpix.billingmodule.exceptions.PurchaseException;
import com.selbelor.lucidpix.billingmodule.exceptions.SkuException;
import com.selbelor.lucidpix.data.config.RemoteConfigManager;
import com.selbelor.lucidpix.data.preferences.AppPreferences;
import com.selbelor.lucidpix.data.repository.depth.DepthRepository;
import com.selbelor.lucidpix.data.repository.mask.MaskRepository;
import com.selbelor.lucidpix.data.repository.photo.PhotoRepository;
import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.base.progress.ElapsedProgressPresenter;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.lucidpix.utils.NetworkUtils;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;
import com.selbelor.lucidpix.utils.analytics.AnalyticsLabels;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;
import com.selbelor.lucidpix.utils.worker.WorkScheduler;
import com.selbelor.util.AppStorage;
import com.selbelor.util.ScreenUtils;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;

import java.io.File;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class CameraShotPresenter<V extends CameraShotContract.View> extends ElapsedProgressPresenter<V>
        implements CameraShotContract.Presenter<V> {

    private final PhotoRepository photoRepository;
    private final MaskRepository maskRepository;
    private final DepthRepository depthRepository;
    private final AppPreferences dataSource;
    private final int maxAttempts = 3;
    /**
     * Registered with the local broadcast manager in the constructor and unregistered in
     * detachView, where it is also set to null.
     */
    private ConfigReceiver configReceiver;
    /**
     * Shared billing singleton taken in the constructor; detachView destroys it and sets it to
     * null, after which isBillingReady and isSkuAvailable return false.
     */
    BillingManager billingManager;
    private PurchaseListener billingListener;
    /**
     * Set when a purchase finishes while no view is attached, so the result is owed to the view
     * later; read by completeElapsedProgress and reset only by clearPendingUpdate.
     */
    boolean hasPendingUpdate = false;
    /**
     * SKU of the frame used in the latest masked shot; purchase callbacks compare against it and
     * push it to the view. It stays null until a masked shot is taken.
     */
    String sku;
    /**
     * Turned into an analytics source name when a purchase succeeds; stays 0 until setSourceType
     * is called.
     */
    int sourceType = 0;

    public CameraShotPresenter(io.reactivex.disposables.CompositeDisposable bag, SchedulerProvider scheduler, PhotoRepository photoRepository,
                               MaskRepository maskRepository, AppPreferences preferences,
                               DepthRepository depthRepository) {
        super(bag, scheduler);
        this.photoRepository = photoRepository;
        this.maskRepository = maskRepository;
        this.dataSource = preferences;
        this.depthRepository = depthRepository;
        // The receiver is tied to the presenter rather than the view: it is registered here and
        // removed only in detachView, so onReceive checks for an attached view itself.
        configReceiver = new ConfigReceiver();
        LocalBroadcastManager.getInstance(LucidPixApplication.getAppContext())
                .registerReceiver(configReceiver, new IntentFilter("lucidpix.intent.action.REMOTECONFIG_UPDATED"));
        billingManager = BillingManager.getInstance();
        // The field is still null at this point in construction, so a new listener is created here
        // each time.
        if (billingListener == null) {
            billingListener = new PurchaseListener() {
                @Override
                public void onBillingConnected() {
                    Timber.d("onBillingClientSetupFinished", new Object[0]);
                }

                @Override
                public void onPurchaseSuccess(Purchase purchase, boolean skuAvailable, SkuDetails skuDetail) {
                    // Analytics are logged only when the purchased SKU matches the latest frame
                    // SKU and skuAvailable is false; the view update below runs for every success,
                    // including a null purchase.
                    if (purchase != null && purchase.getSku().equals(sku) && !skuAvailable) {
                        Bundle bundle = new Bundle();
                        bundle.putString("item_name", purchase.getSku());
                        bundle.putString("type", "type_frame");
                        bundle.putString("price", skuDetail.getPrice());
                        bundle.putString("currency", skuDetail.getPriceCurrencyCode());
                        bundle.putString("source", AnalyticsLabels.getSourceName(sourceType));
                        AnalyticsHub.logEventWithParams("iab_purchase_success", bundle);
                        AnalyticsHub.logEventWithParams("iab_purchase_success_frame", bundle);
                        AnalyticsHub.logPurchase("iab_purchase_success", bundle);
                    }
                    onPurchaseFinished(true);
                }

                @Override
                public void onPurchaseFinished(boolean skuAvailable) {
                    // With no view attached the SKU cannot be shown now, so the flag records that
                    // an update is owed.
                    if (isViewAttached2()) {
                        // When skuAvailable is false an empty string is passed instead of the
                        // current sku.
                        view.setPurchasedSku(skuAvailable ? sku : "");
                    } else {
                        hasPendingUpdate = true;
                    }
                }

                @Override
                public void onConsumeResult(String sku, int cancelled) {
                    if (isViewAttached2()) {
                        // A consume result clears the purchased SKU on the view whatever the sku
                        // or cancelled values are.
                        view.setPurchasedSku("");
                    }
                }

                @Override
                public void onRetry() {
                    if (isViewAttached2()) {
                        // Each non-null cached purchase is pushed to the view in list order, so
                        // with several purchases the view receives the last one last.
                        List<Purchase> unprocessedList = billingManager.purchaseCache.getPurchases();
                        for (Purchase purchase : unprocessedList) {
                            if (purchase != null) {
                                view.setPurchasedSku(purchase.getSku());
                            }
                        }
                    }
                }
            };
        }
        billingManager.initialize(billingListener);
    }

    @Override
    public void loadPhoto() {
        if (!isViewAttached2()) {
            return;
        }
        // The repository is read on the io scheduler and results are delivered on the UI thread; a
        // failure shows no photo instead of reaching the view as an error.
        io.reactivex.disposables.Disposable loading = photoRepository.getLatestPhoto()
                .subscribeOn(helper.io())
                .observeOn(helper.ui())
                .subscribe(this::showPhoto, this::onPhotoLoadError);
        disposables.add(loading);
    }

    @Override
    public void stopProgress() {
        // Clearing the shared bag cancels every subscription this presenter added, including photo
        // loading, shot processing and purchase observation, not only the progress chain.
        disposables.clear();
        view.hideProgress();
    }

    @Override
    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public void onPictureTaken(com.wonderkiln.camerakit.CameraKitImage cameraKitImage, Mask<?> mask) {
        if (!isViewAttached2()) {
            return;
        }
        view.showProgress();
        Context context = view.getContext();
        int width;
        int height;
        Observable<Pair<File, File>> shotPicture;
        // Without a mask the network check comes first; with no connection the error is shown and
        // progress hidden before any decoding starts.
        if (mask == null) {
            if (!NetworkUtils.isConnected(context)) {
                view.showError(R.string.error_no_network);
                view.hideProgress();
                return;
            }
            // The screen width and a height of 1 are the target bounds handed to the decoder; how
            // BitmapUtils applies them decides the decoded size.
            width = ScreenUtils.getScreenWidth(context);
            height = 1;
            // Chain: JPEG bytes, decoded bitmap, depth bitmap from the depth repository paired
            // with it, then both saved as temp files. defer delays reading the JPEG until
            // subscription, so it runs on the io scheduler set below.
            shotPicture = Observable
                    .defer((Callable<ObservableSource<byte[]>>) () -> toByteStream(cameraKitImage))
                    .flatMap((Function<byte[], ObservableSource<Bitmap>>) bytes -> decodeWithSize(context, width, 1, bytes))
                    .flatMap((Function<Bitmap, ObservableSource<Pair<Bitmap, Bitmap>>>) this::generateMaskedBitmap)
                    .map((Function<Pair<Bitmap, Bitmap>, Pair<File, File>>) this::processPairToFiles);
        } else {
            // The frame size follows the mask image when its size can be read
            Size imageSize;
            // Only the bounds are decoded for a resource mask, so no pixel memory is allocated;
            // outWidth and outHeight give the frame size.
            if (mask.isResource()) {
                Context resContext = view.getContext();
                Integer resId = (Integer) mask.getSource();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(resContext.getResources(), resId.intValue(), options);
                imageSize = new Size(options.outWidth, options.outHeight);
            } else if (mask.isFile()) {
                imageSize = BitmapUtils.getFileImageSize((String) mask.getSource());
            } else {
                imageSize = null;
            }
            // Without a readable size the frame falls back to the screen width and a height of
            // width times 1.211, truncated; for a 1080 pixel wide screen that is 1307.
            if (imageSize == null) {
                width = ScreenUtils.getScreenWidth(context);
            } else {
                width = imageSize.getWidth();
            }
            if (imageSize == null) {
                height = (int) (width * 1.211);
            } else {
                height = imageSize.getHeight();
            }
            String skuId = mask.getSku();
            // The purchase listener waits on the SKU of the frame used for this shot.
            sku = skuId;
            // Two branches run together. The camera bitmap and the mask bitmap are decoded at the
            // same width and height, merged, saved and optionally queued for upload. The depth
            // source is decoded at that size and saved. The outer zip pairs them as (merged
            // picture, depth file).
            shotPicture =
                    Observable.zip(
                            Observable.zip(Observable
                                            .defer((Callable<ObservableSource<byte[]>>) () -> captureBytes(cameraKitImage))
                                            .flatMap((Function<byte[], ObservableSource<Bitmap>>) bytes -> decodeBytesToBitmapRx(context, width, height, bytes)),
                                    BitmapUtils.getBitmapRx(context, mask.getSource(), width, height),
                                    CameraShotPresenter::mergeBitmaps
                            ).flatMap((Function<Bitmap, ObservableSource<File>>) this::toSavedFileRx)
                                    .map((Function<File, File>) file -> applyWorkerFilter(skuId, file)),
                            BitmapUtils.getBitmapRx(context, mask.getDepthSource(), width, height)
                                    .flatMap((Function<Bitmap, ObservableSource<File>>) this::saveForDepth),
                            CameraShotPresenter::pairFiles);
        }
        Timber.d("onShotPicture: %dx%d, mask = %b", width, height, mask != null);
        Observable<Boolean> elapsedSource;
        // Only the no-mask path ties its result to the inherited elapsed-progress source; the
        // masked path zips with a single false so nothing extra holds it back.
        if (mask == null) {
            elapsedSource = attachProgressElapsed();
        } else {
            elapsedSource = Observable.just(Boolean.FALSE);
        }
        // zip releases the files only once the elapsed source has also emitted. The timeout spans
        // the whole chain from subscription, and doFinally also runs when the subscription is
        // disposed, so loading is hidden after stopProgress too.
        io.reactivex.disposables.Disposable shotPicturePair = Observable
                .zip(shotPicture,
                        elapsedSource,
                        CameraShotPresenter::withFlag
                ).subscribeOn(helper.io())
                .timeout(getExpectedDurationMs(), TimeUnit.MILLISECONDS, helper.io())
                .observeOn(helper.ui())
                .map(pair -> handleRemoteDepth(mask, pair))
                .doAfterTerminate(() -> hideLoadingAfterDepth())
                .doFinally(() -> hideLoadingView())
                .subscribe((Consumer<Pair<File, File>>) pair -> onPictureCaptured(mask, pair),
                        (Consumer<Throwable>) this::handleCaptureError);
        disposables.add(shotPicturePair);
    }

    @Override
    public boolean isBillingReady() {
        // Ready means the billing manager still exists and reports watermark removal.
        return billingManager != null && billingManager.hasWatermarkRemoval();
    }

    @Override
    public boolean isSkuAvailable(String sku) {
        // Apart from the manager not yet being destroyed, the answer depends only on whether the
        // given SKU is a watermark-removal SKU.
        return billingManager != null && BillingManager.isRemoveWatermarkSku(sku);
    }

    @Override
    public int getExpectedDurationMs() {
        // Two seconds of margin are added to the remote timeout and the sum cast to int; a 10000
        // ms remote timeout gives 12000 ms.
        return (int) RemoteConfigManager.getInstance().getTimeoutMs() + 2000;
    }

    @Override
    public void loadPurchases() {
        // Both subscription and delivery use the UI scheduler, and the stream is subscribed before
        // restorePurchases is called, so the listener is in place when the restore runs.
        io.reactivex.disposables.Disposable loadPurchases = billingManager.observePurchases()
                .subscribeOn(helper.ui())
                .observeOn(helper.ui())
                .subscribe((Consumer<List<Purchase>>) this::onPurchasesRestored,
                        (Consumer<Throwable>) (Throwable error) -> {
                            // SKU and purchase errors are dropped silently; any other error is
                            // only logged and the view is not told.
                            if (!(error instanceof SkuException)
                                    && !(error instanceof PurchaseException)) {
                                Timber.e(error);
                            }
                        });
        disposables.add(loadPurchases);
        billingManager.restorePurchases();
    }

    @Override
    public boolean completeElapsedProgress() {
        return hasPendingUpdate;
    }

    @Override
    public void clearPendingUpdate() {
        hasPendingUpdate = false;
    }

    @Override
    public void detachView() {
        // The receiver and billing manager are released before the base class detaches the view.
        LocalBroadcastManager.getInstance(LucidPixApplication.getAppContext()).unregisterReceiver(configReceiver);
        configReceiver = null;
        if (billingManager != null) {
            billingManager.destroy();
            billingManager = null;
        }
        billingListener = null;
        super.detachView();
    }

    private void onPictureCaptured(Mask<?> mask, Pair<File, File> pair) throws Exception {
        // Only the masked path shows its pictures here; the no-mask path shows them from
        // handleRemoteDepth once the completion source finishes.
        if (mask != null) {
            Timber.d("onShotPictureByCamera: %s, %s", pair.first.getAbsolutePath(), pair.second.getAbsolutePath());
            view.hideProgress();
            view.showPictures(pair.first, pair.second);
        }
    }

    private void onPurchasesRestored(List<Purchase> purchaseList) throws Exception {
        // A null list is ignored; each restored purchase pushes its SKU to the view in turn.
        if (purchaseList != null) {
            for (Purchase purchase : purchaseList) {
                Timber.d("onResume skuId:" + purchase.getSku(), new Object[0]);
                view.setPurchasedSku(purchase.getSku());
            }
        }
    }

    /**
     * Runs from doAfterTerminate, so after completion or error.
     */
    private void hideLoadingAfterDepth() throws Exception {
        view.hideLoading();
    }

    /**
     * Runs from doFinally, so after completion, error or disposal.
     */
    private void hideLoadingView() throws Exception {
        view.hideLoading();
    }

    private void handleCaptureError(Throwable error) throws Exception {
        String msg;
        // Checks go from most to least specific: timeouts, then DNS failures, then other network
        // exceptions, then the rest. A network issue shares the timeout message but gets its own
        // analytics label.
        if (error instanceof TimeoutException) {
            Timber.e(new TimeoutException("onShotPictureByCamera timeout"),
                    NetworkUtils.getNetworkSummary());
            msg = view.getContext().getString(R.string.error_server_timeout);
            AnalyticsHub.logEventWithStringParam("threeD_capture_error", "error_msg", "timeout");
        } else if (error instanceof UnknownHostException) {
            Timber.e(error, "onShotPictureByCamera dns failed: %s",
                    NetworkUtils.getNetworkSummary());
            msg = view.getContext().getString(R.string.error_no_internet);
            AnalyticsHub.logEventWithStringParam("threeD_capture_error", "error_msg", "no_internet");
        } else if (NetworkUtils.isNetworkException(error)) {
            Timber.e(error, "onShotPictureByCamera network issue: %s",
                    NetworkUtils.getNetworkSummary());
            msg = view.getContext().getString(R.string.error_server_timeout);
            AnalyticsHub.logEventWithStringParam("threeD_capture_error", "error_msg", "network_issue");
        } else {
            Timber.e(new Exception("onShotPictureByCamera error", error));
            msg = view.getContext().getString(R.string.error_shot_picture);
            AnalyticsHub.logEventWithStringParam("threeD_capture_error", "error_msg", "unknown");
        }
        // Every branch ends here, showing the chosen message and hiding progress.
        view.showError(msg);
        view.hideProgress();
    }

    private ObservableSource<byte[]> captureBytes(com.wonderkiln.camerakit.CameraKitImage image) throws Exception {
        // getJpeg runs inside the deferred callable, so at subscription on the io scheduler rather
        // than when the chain is built.
        return Observable.just(image.getJpeg());
    }

    private ObservableSource<byte[]> toByteStream(com.wonderkiln.camerakit.CameraKitImage image) throws Exception {
        // Same as captureBytes, used by the no-mask chain.
        return Observable.just(image.getJpeg());
    }

    private ObservableSource<Bitmap> decodeBytesToBitmapRx(Context context, int width, int height, byte[] toCapture) throws Exception {
        // Width and height are passed through as the target size for BitmapUtils.
        return BitmapUtils.loadByteArrayBitmapRx(context, toCapture, width, height);
    }

    private ObservableSource<Bitmap> decodeWithSize(Context context, int width, int height, byte[] toCapture) throws Exception {
        return BitmapUtils.loadByteArrayBitmapRx(context, toCapture, width, height);
    }

    private static Bitmap mergeBitmaps(Bitmap camera, Bitmap scratch) throws Exception {
        return BitmapUtils.mergeBitmaps(camera, scratch, 0, 0);
    }

    private Pair<Bitmap, Bitmap> pairBitmaps(Bitmap camera, Bitmap scratch) throws Exception {
        return new Pair<>(camera, scratch);
    }

    private static File applyWorkerFilter(String sku, File file) throws Exception {
        // When remote feature 0 is on, the merged picture's path and the frame SKU are queued for
        // upload; the file is returned unchanged either way.
        if (RemoteConfigManager.getInstance().isFeatureEnabled(0)) {
            WorkScheduler.scheduleUpload(file.getAbsolutePath(), null, null, sku);
        }
        return file;
    }

    private Observable<File> toSavedFileRx(Bitmap image) {
        return saveTempBitmapObservable(image);
    }

    private Observable<File> saveForDepth(Bitmap image) {
        return saveTempBitmapObservable(image);
    }

    private Observable<File> saveTempBitmapObservable(Bitmap image) {
        // The file is emitted only when saveTempBitmap returned an existing file; otherwise the
        // stream errors, which ends the shot chain in handleCaptureError.
        return Observable.create((ObservableOnSubscribe<File>) emitter -> {
            Timber.d("saveTempBitmapRx", new Object[0]);
            File bitmapFiile = saveTempBitmap(image);
            if (bitmapFiile != null && bitmapFiile.exists()) {
                emitter.onNext(bitmapFiile);
                emitter.onComplete();
            } else {
                emitter.onError(new Exception("saveTempBitmapRx failed"));
            }
        });
    }

    private File saveTempBitmap(Bitmap image) {
        Timber.d("saveTempBitmap", new Object[0]);
        // The file is returned whether or not saving succeeded; callers that need it on disk must
        // check exists themselves.
        File bitmapFile = AppStorage.getInstance().newTempImageFile();
        BitmapUtils.saveBitmap(image, bitmapFile);
        Timber.d("saveTempBitmap done", new Object[0]);
        return bitmapFile;
    }

    private static Pair<File, File> pairFiles(File file, File mask) throws Exception {
        return new Pair<>(file, mask);
    }

    private Pair<File, File> processPairToFiles(Pair<Bitmap, Bitmap> pair) throws Exception {
        // Neither file gets the existence check used in saveTempBitmapObservable. With remote
        // feature 2 on, both paths are queued for upload with no SKU.
        File imageFile = saveTempBitmap(pair.first);
        File maskFile = saveTempBitmap(pair.second);
        if (RemoteConfigManager.getInstance().isFeatureEnabled(2)) {
            WorkScheduler.scheduleUpload(imageFile.getAbsolutePath(), maskFile.getAbsolutePath(), null, null);
        }
        return new Pair<>(imageFile, maskFile);
    }

    // Passes the picture through once the progress source has emitted
    private static <T> T withFlag(T value, Boolean flag) throws Exception {
        return value;
    }

    private void onPhotoLoadError(Throwable error) throws Exception {
        // A failed load is shown the same way as a photo with timestamp 0, with a null path.
        view.showPhotoPath(null);
    }

    private void showPhoto(IPhoto photo) throws Exception {
        // A zero timestamp shows no photo; otherwise the path from getRevisedRgbPath is shown.
        view.showPhotoPath(photo.getTimestamp() == 0 ? null
                : photo.getRevisedRgbPath());
    }

    /**
     * The pair is (original bitmap, depth bitmap returned by depthRepository).
     */
    private ObservableSource<Pair<Bitmap, Bitmap>> generateMaskedBitmap(Bitmap bitmap) throws Exception {
        // Each depth bitmap that genDepth emits is paired with the same input bitmap.
        return depthRepository.genDepth(bitmap)
                .map(mask -> pairBitmaps(bitmap, mask));
    }

    /**
     * The result is passed through unchanged. For the null-mask path, showing it waits on
     * scheduleCompletion, and a failure there is logged and shown to the user.
     */
    private Pair<File, File> handleRemoteDepth(Mask<?> mask, Pair<File, File> result) throws Exception {
        if (mask == null) {
            Timber.d("getRemoteDepth: %s, %s", result.first.getAbsolutePath(), result.second.getAbsolutePath());
            // scheduleCompletion comes from the base presenter; its subscription joins the shared
            // bag, so stopProgress cancels it and the pictures are then never shown.
            io.reactivex.disposables.Disposable disposable = scheduleCompletion()
                    .doOnComplete(() -> showDepthResult(result))
                    .subscribe(CameraShotPresenter::logDepthSuccess,
                            error -> {
                                logRemoteDepthError(error);
                                handleCaptureError(error);
                            });
            disposables.add(disposable);
        }
        return result;
    }

    private void showDepthResult(Pair<File, File> result) throws Exception {
        // The view's depth source is reset before progress is hidden and the new pictures are
        // shown.
        view.resetDepthSource();
        view.hideProgress();
        view.showPictures(result.first, result.second);
    }

    private static void logDepthSuccess() throws Exception {
        Timber.d("onRemoteDepthReceived success!", new Object[0]);
    }

    private static void logRemoteDepthError(Throwable error) throws Exception {
        Timber.d(error, "onRemoteDepthReceived with error!");
    }

    public final class ConfigReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving while no view is attached are dropped, and the config change is
            // not replayed when a view returns.
            if (!isViewAttached2()) {
                return;
            }
            view.refreshConfig();
        }
    }
}
