/*
 * Runs the preview screen's logic. It buys watermark removal, copies depth and RGB files next to
 * the originals, builds bokeh parameters from a depth map, fetches share and invite links, follow
 * data and reward counts, and re-exports a 3D asset with a filter and an optional watermark. Each
 * asynchronous job is an RxJava chain that works on the io or computation scheduler, delivers
 * results on the main thread and is added to the shared disposables. A publish subject ties saving
 * to rewards: a successful save emits 1 and a failed one emits 2. Observers added after a one-time
 * purchase or a consumed reward react to that result by consuming the purchase, setting a retry
 * flag or queuing compensation work. The billing listener sets the flags that isPremiumUser and
 * isAdShown read, and detachView tears billing down.
 */
package com.selbelor.lucidpix.ui.preview;

import timber.log.Timber;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.renderscript.Float2;
import android.text.TextUtils;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.billingmodule.billing.BillingManager;
import com.selbelor.lucidpix.billingmodule.billing.PurchaseListener;
import com.selbelor.lucidpix.billingmodule.exceptions.SkuException;
import com.selbelor.lucidpix.billingmodule.exceptions.PurchaseException;
import com.selbelor.lucidpix.data.config.RemoteConfigManager;
import com.selbelor.lucidpix.data.preferences.AppPreferences;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.data.repository.gallery.GalleryRepository;
import com.selbelor.lucidpix.data.repository.referral.InviteRepository;
import com.selbelor.lucidpix.data.repository.referral.RewardRepository;
import com.selbelor.lucidpix.data.repository.weblink.WebLinkRepository;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.model.photo.GltfPhoto;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.rxutil.Optional;
import com.selbelor.lucidpix.ui.base.BasePresenter;
import com.selbelor.lucidpix.ui.dialog.LPDialog;
import com.selbelor.lucidpix.ui.editor.filter.FilterType;
import com.selbelor.lucidpix.ui.editor.filter.GpuFilter;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.lucidpix.utils.FilterMapper;
import com.selbelor.lucidpix.utils.NetworkUtils;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;
import com.selbelor.lucidpix.utils.analytics.AnalyticsLabels;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;
import com.selbelor.lucidpix.utils.worker.RewardCompensationWork;
import com.selbelor.meshgeneratorlib.GLTFAsset;
import com.selbelor.meshgeneratorlib.bitmap.MatBitmapUtils;
import com.selbelor.render.filter.BokehFilter;
import com.selbelor.render.filter.Filter;
import com.selbelor.render.filter.LucidFilter;
import com.selbelor.uniform.BitmapUniform;
import com.selbelor.uniform.Float2Uniform;
import com.selbelor.uniform.Uniform;
import com.selbelor.util.AppStorage;
import com.selbelor.util.FileUtils;
import com.selbelor.util.MediaUtils;
import com.selbelor.util.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.opencv.core.Mat;

/**
 * G is the gallery item's type parameter; it is only passed through to the repository calls and
 * the view, and no G value is held here.
 */
public final class PreviewPresenter<V extends PreviewContract.PreviewView, G>
        extends BasePresenter<V>
        implements PreviewContract.PreviewPresenter<V, G> {

    /**
     * Despite its name, this repository serves both getFollowStatus in showGalleryItem and
     * getAuthorName in removeGalleryItem.
     */
    private final GalleryRepository<Integer, String> followRepository;
    /**
     * Process-wide billing singleton, set to null by detachView; onActivate, openShareTarget and
     * isStatusBarOverlapping check it against null before use.
     */
    BillingManager billingManager;
    // Listener for the in-app billing process.
    private PurchaseListener billingListener;

    int pendingWatermarkCount;
    /**
     * Set to true by a watermark-removal purchase or by a consumed reward, and returned by
     * isPremiumUser; no code here sets it back to false.
     */
    boolean watermarkRemoved = false;
    /**
     * Lets only the first success of the one-time watermark SKU subscribe handleRewardResult, so a
     * replayed purchase does not add a second observer to rewardSubject.
     */
    boolean watermarkRemovedOnce;
    /**
     * Set when a purchase finishes while no view is attached, so the badge refresh can happen
     * later; isAdShown reports it and refreshShareList clears it.
     */
    boolean purchaseRefreshNeeded = false;

    /**
     * Carries save outcomes from emitRewardStep: 1 after the 3D asset is saved, 2 when saving
     * fails. A PublishSubject delivers only to observers already subscribed when the value is
     * emitted, so the purchase and reward handlers must subscribe before the save finishes.
     */
    io.reactivex.subjects.Subject<Integer> rewardSubject;

    private RewardRepository rewardRepository;
    private InviteRepository inviteRepository;
    private AppPreferences appPreferences;
    private RateDialogController rateDialogController;
    private WebLinkRepository shareLinkRepository;

    /**
     * Analytics source index for purchase events, turned into a label by
     * AnalyticsLabels.getSourceName; it starts at 2 and selectPosition overwrites it.
     */
    int saveSource = 2;

    public PreviewPresenter(io.reactivex.disposables.CompositeDisposable compositeDisposable,
                            SchedulerProvider schedulerProvider1,
                            AppPreferences appPreferences,
                            RewardRepository rewardRepository,
                            GalleryRepository<Integer, String> followRepository,
                            InviteRepository inviteRepository,
                            WebLinkRepository shareLinkRepository) {
        super(compositeDisposable, schedulerProvider1);

        this.appPreferences = appPreferences;
        this.rewardRepository = rewardRepository;
        this.inviteRepository = inviteRepository;

        // The listener below is built before initialize, so the manager has callbacks from its
        // first connection onward.
        billingManager = BillingManager.getInstance();
        if (billingListener == null) {
            billingListener = new PurchaseListener() {
                @Override
                public void onBillingConnected() {
                }

                @Override
                public void onRetry() {
                }

                // For any watermark-removal SKU this sets watermarkRemoved. The permanent SKU is
                // stored in MmkvStore. The one-time SKU instead subscribes handleRewardResult, so
                // that purchase is consumed only after a save succeeds.
                @Override
                public void onPurchaseSuccess(
                        Purchase purchase, boolean replay, SkuDetails skuDetails) {
                    if (billingManager != null && BillingManager.isRemoveWatermarkSku(
                            purchase.getSku())) {
                        Timber.d("Watermark removed! Congratulations!!!");
                        watermarkRemoved = true;
                        if ("remove_watermark"
                                .equals(purchase.getSku())) {
                            MmkvStore.getInstance();
                            MmkvStore.setWatermarkPurchased(watermarkRemoved);
                        } else if ("remove_watermark.times.1"
                                .equals(purchase.getSku())
                                && !watermarkRemovedOnce) {
                            watermarkRemovedOnce = true;
                            pendingWatermarkCount = 0;
                            view.hideAdLoading();
                            // Inside this anonymous listener, disposables and view resolve to the
                            // enclosing presenter's fields, so this subscription is disposed
                            // together with the presenter's other work.
                            disposables.add(rewardSubject.subscribe(
                                    this::handleRewardResult));
                        }
                    }
                    // Replayed purchases skip analytics, so an earlier purchase is not counted
                    // twice. When SkuDetails is missing, the literal string "null" is logged for
                    // price and currency.
                    if (!replay) {
                        Bundle bundle = new Bundle();
                        bundle.putString("item_name", purchase.getSku());
                        bundle.putString("price",
                                skuDetails != null ? skuDetails.getPrice() : "null");
                        bundle.putString("currency",
                                skuDetails != null ? skuDetails.getPriceCurrencyCode() : "null");
                        bundle.putString("source", AnalyticsLabels.getSourceName(saveSource));

                        // Each new purchase logs three events from the same bundle: one specific
                        // to watermark or frame, a generic success event, and a purchase record.
                        if (billingManager != null && BillingManager
                                .isRemoveWatermarkSku(purchase.getSku())) {
                            bundle.putString("type", "type_watermark");
                            AnalyticsHub.logEventWithParams(
                                    "iab_purchase_success_watermark", bundle);
                        } else {
                            bundle.putString("type", "type_frame");
                            AnalyticsHub.logEventWithParams(
                                    "iab_purchase_success_frame",
                                    bundle);
                        }
                        AnalyticsHub.logEventWithParams("iab_purchase_success",
                                bundle);
                        AnalyticsHub.logPurchase("iab_purchase_success",
                                bundle);
                    }

                    // Every success ends here, which either refreshes the badge now or defers the
                    // refresh.
                    onPurchaseFinished(true);
                }

                @Override
                public void onPurchaseFinished(boolean success) {
                    // With no attached view, the refresh is remembered in purchaseRefreshNeeded
                    // instead of calling a view that is gone.
                    if (isViewAttached2()) {
                        view.showRewardBadge();
                    }
                    else {
                        purchaseRefreshNeeded = true;
                    }
                }

                @Override
                public void onConsumeResult(String token, int result) {
                    Timber.d("Consumption finished. Purchase token: " + token +
                            ", result: " + result);

                    if (isViewAttached2()) {
                        view.showRewardBadge();
                    }
                }

                // Result 1 (save succeeded) consumes the one-time purchase. Result 2 (save failed)
                // sets the failed-auto-save flag, which onGltfPhotoSaved checks so the purchase is
                // consumed on the next successful save. Any other value does nothing.
                private void handleRewardResult(Integer result) throws Exception {
                    if (1 == result) {
                        consumeWatermarkPurchase("remove_watermark.times.1");
                    }
                    else if (2 == result) {
                        MmkvStore.getInstance();
                        MmkvStore.setFailedAutoSaved(true);
                        AnalyticsHub.logEvent("iap_auto_save_failed");
                    }
                }
            };
        }

        billingManager.initialize(billingListener);

        this.followRepository = followRepository;

        this.shareLinkRepository = shareLinkRepository;

        // The listener reads this field only inside onPurchaseSuccess, not during construction, so
        // assigning it after initialize does not affect the listener's setup.
        rewardSubject = io.reactivex.subjects.PublishSubject.create();
    }

    @Override
    public void onActivate() {
        // Keeps a purchase stream open while the screen is active. Its items are ignored; errors
        // are logged unless they are SkuException or PurchaseException.
        if (billingManager != null) {
            disposables.add(billingManager.observePurchases()
                    .subscribeOn(helper.mainThread())
                    .observeOn(helper.mainThread())
                    .subscribe(PreviewPresenter::ignorePurchases,
                            PreviewPresenter::logBillingError));
        }
    }

    @Override
    public void selectPosition(int position) {
        // The position is stored unchanged and mapped to an analytics label only when a purchase
        // succeeds.
        saveSource = position;
    }

    private static void ignorePurchases(List<Purchase> purchases) throws Exception {
    }

    private static void logBillingError(Throwable throwable) throws Exception {
        if (!(throwable instanceof SkuException) && !(
                throwable instanceof PurchaseException)) {
            Timber.e(throwable);
        }
    }

    @Override
    public void openShareTarget(Activity activity, String sku) {
        // The checks run in order. No network shows a toast. A billing setup response code of 3
        // shows a dialog. Only when both pass is the purchase flow launched with the in-app
        // product type.
        if (!NetworkUtils.isConnected(view.getContext())) {
            ToastUtils.showToast(activity, R.string.purchase_no_network);
            return;
        }

        if (billingManager != null && 3 == billingManager.setupResponseCode) {
            new LPDialog(activity).withTitle(R.string.purchase_error)
                    .withMessage(R.string.iab_noaccount_service_error).show();
            return;
        }
        if (billingManager != null) {
            view.showProgress();
            // doFinally hides the progress after success, error or disposal, so the indicator
            // shown just above cannot stay on screen.
            disposables.add(billingManager.purchase(activity, sku,
                    "inapp")
                    .subscribeOn(helper.mainThread())
                    .observeOn(helper.mainThread())
                    .doFinally(view::hideProgress)
                    .subscribe(PreviewPresenter::logPurchasedItems,
                            PreviewPresenter::logBillingErrorFiltered));
        }
    }

    private static void logPurchasedItems(List<Purchase> purchases) throws Exception {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                Timber.d("Item purchased %s", purchase.getSku());
            }
        }
    }

    private static void logBillingErrorFiltered(Throwable throwable) throws Exception {
        // Unlike logBillingError, only SkuException is suppressed here;
        // PurchaseException is still reported.
        if (!(throwable instanceof SkuException)) {
            Timber.e(throwable);
        }
    }

    @Override
    public void applyFocusPoint(Float2 coord) {
        Timber.d("loadBokehAsync coord begin");
        Timber.d("loadBokehAsync coord x,y(%f,%f)", coord.x, coord.y);

        // createParameters gets only the tap coordinate here, with no depth bitmap or texture
        // size. It runs on the computation scheduler, and the uniform list goes to
        // showPremiumItems on the main thread.
        disposables.add(Observable.just(BokehFilter.createParameters(null, null, coord))
                .subscribeOn(helper.computation())
                .observeOn(helper.mainThread())
                .subscribe(this::showBokehCoordList,
                        PreviewPresenter::logBokehCoordError));
    }

    private void showBokehCoordList(List<? extends Uniform<?>> uniforms) throws Exception {
        view.showPremiumItems(uniforms);
    }

    private static void logBokehCoordError(Throwable throwable) throws Exception {
        Timber.e(throwable, "loadBokehAsync coord failed");
    }

    @Override
    public void showGalleryItem(IGalleryItem<G> photo) {
        view.showProgress2();
        // Follow status is fetched on io. doFinally's onFollowDone hides the secondary progress
        // even on error, but only while the view is still attached.
        disposables.add(followRepository.getFollowStatus(photo)
                .subscribeOn(helper.io())
                .observeOn(helper.mainThread())
                .doFinally(this::onFollowDone)
                .subscribe(followed -> onFollowedResult(photo, followed),
                        PreviewPresenter::logPostError));
    }

    /*
    getFollowStatus
     */
    private void onFollowDone() throws Exception {
        // doFinally can run after the view has detached, so the view is left alone in that case.
        if (!isViewAttached2()) {
            return;
        }

        view.hideProgress2();
    }

    private void onFollowedResult(IGalleryItem<G> photo, Boolean result) throws Exception {
        // Returning early also skips the analytics event, so only results that reach an attached
        // view are logged.
        if (!isViewAttached2()) {
            return;
        }

        Timber.d("onFollowed: authorName/Id[%s:%s], response[%s]", photo.getDisplayName(),
                photo.getOwnerName(), result);
        // true shows the "follow" message and false shows "unfollow"; the same Boolean is logged
        // as a string analytics parameter.
        if (result) {
            view.showMessage("follow");
        } else {
            view.showMessage("unfollow");
        }

        AnalyticsHub.logEventWithStringParam("galy_detail_show", "isFollowed",
                String.valueOf(result));
    }

    /*
    getPostApi
     */
    private static void logPostError(Throwable throwable) throws Exception {
        Timber.w(throwable, "call getPostApi error");
    }

    /*
    getAuthorName
     */
    private void onFollowResponse(IGalleryItem<G> photo, String message) throws Exception {
        if (!isViewAttached2()) {
            return;
        }

        Timber.d("followResponse [%s]", message);

        Timber.d("onFollowed: " + "authorName/Id[%s:%s], response[%s]",
                photo.getDisplayName(), photo.getOwnerName(), message);
        // An empty or null message is logged but never shown.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        view.showMessage(message);
    }

    /*
    getAuthorName
     */
    private static void logFollowError(Throwable throwable) throws Exception {
        Timber.w(throwable, "call followApi error");
    }

    @Override
    public void loadPhoto(IPhoto iPhoto) {
        Timber.d("save3DDepth: %s", iPhoto.toString());

        // bMove ends true only when every copy for the photo's type succeeds. It drives the bottom
        // bar's visibility below, so unsupported types hide the bar.
        boolean bMove = false;
        if (iPhoto.getType() == 1) {
            final File srcFile = new File(iPhoto.getDepthPath());
            final File destFile = FileUtils.getDepthFileBesideOriginal(
                    new File(iPhoto.getRgbPath()));
            // Type 1 copies the depth file next to the original RGB file; the shown depth stays. The
            // media scan runs only if the copy succeeded.
            bMove = FileUtils.copyFile(srcFile, destFile);
            if (bMove) {
                MediaUtils.scanFile(LucidPixApplication.getAppContext(),
                        destFile.getAbsolutePath());
            }
            Timber.d("move: %s to %s: %b", srcFile.getAbsolutePath(),
                    destFile.getAbsolutePath(), bMove);
        } else if (iPhoto.getType() == 3) {
            // Type 3 is cast to GltfPhoto. Output names come from the glTF path, while the
            // contents come from the revised RGB and depth files. The && short-circuits: if the
            // RGB copy fails, the depth copy is skipped and nothing is scanned.
            final GltfPhoto gltfPhoto = (GltfPhoto) iPhoto;
            final File srcRgbFile = new File(gltfPhoto.gltfPath);
            final File srcRevisedRgbFile = new File(iPhoto.getRevisedRgbPath());
            final File srcDepthFile = new File(iPhoto.getDepthPath());
            final File dstRgbFile = FileUtils.getRelatedOutputImageFile(srcRgbFile);
            final File dstDepthFile = FileUtils.getRelatedOutputDepthFile(srcRgbFile);
            bMove = FileUtils.copyFile(srcRevisedRgbFile, dstRgbFile)
                    && FileUtils.copyFile(srcDepthFile, dstDepthFile);
            if (bMove) {
                MediaUtils.scanFiles(LucidPixApplication.getAppContext(),
                        new String[]{dstRgbFile.getAbsolutePath(),
                                dstDepthFile.getAbsolutePath()});
            }
            Timber.d("move: %s to %s, %s to %s, %b",
                    srcRevisedRgbFile.getAbsolutePath(), dstRgbFile.getAbsolutePath(),
                    srcDepthFile.getAbsolutePath(), dstDepthFile.getAbsolutePath(), bMove);
        } else {
            Timber.d("save3DDepth: type not support yet");
        }

        if (bMove) {
            view.setBottomVisible(true);
        } else {
            view.setBottomVisible(false);
        }
    }

    @Override
    public void loadPhotoWithAnimation(IPhoto iPhoto, boolean animate) {
        view.showSaveDialog();

        // Builds a share link from the revised RGB and depth files, and doFinally hides the save
        // dialog. animate chooses the receiver: showShareTitle when true, showErrorMessage when
        // false. The error path makes the same choice but passes null.
        disposables.add(shareLinkRepository.getWebLink(iPhoto.getRevisedRgbPath(),
                iPhoto.getDepthPath())
                .subscribeOn(helper.io())
                .observeOn(helper.mainThread())
                .doFinally(this::onLinkGenerateDone)
                .subscribe(link -> onWebLinkGenerated(animate, link),
                        throwable -> onWebLinkError(animate, throwable)));
    }

    /*
    generateWebLink
    */
    private void onLinkGenerateDone() throws Exception {
        if (isViewAttached2()) {
            view.hideSaveDialog();
        }
    }

    @Override
    public void applyAdjustment(RateDialogController adjustment) {
        rateDialogController = adjustment;
    }

    /*
    generateWebLink
     */
    private void onWebLinkGenerated(boolean animate, String link) throws Exception {
        if (!isViewAttached2()) {
            return;
        }

        Timber.d("generateWebLink: %s", link);

        if (animate) {
            view.showShareTitle(link);
        } else {
            view.showErrorMessage(link);
        }
    }

    /*
    generateWebLink
    */
    private void onWebLinkError(boolean animate, Throwable throwable) throws Exception {
        Timber.e(throwable, "generateWebLink error");

        if (animate) {
            view.showShareTitle(null);
        } else {
            view.showErrorMessage(null);
        }
    }

    @Override
    public void savePhoto(IPhoto iPhoto) {
        Timber.d("loadBokehAsync iPhoto begin");

        // With no depth path there is nothing to build bokeh from, and returning before
        // showProgress means no progress indicator is left on.
        if (iPhoto == null || TextUtils.isEmpty(iPhoto.getDepthPath())) {
            return;
        }

        Timber.d("loadBokehAsync c depthPath[%s]", iPhoto.getDepthPath());
        view.showProgress();

        // The depth bitmap is decoded on io and passed to loadBokehCoords on the main thread;
        // doFinally hides the progress on both outcomes.
        disposables.add(BitmapUtils.loadBitmapRx(view.getContext(),
                iPhoto.getDepthPath())
                .subscribeOn(helper.io())
                .observeOn(helper.mainThread())
                .doFinally(this::hideLoadingAfterBokeh)
                .subscribe(this::loadBokehCoords,
                        PreviewPresenter::logBokehPhotoError));
    }

    private static void logBokehPhotoError(Throwable throwable) throws Exception {
        Timber.e(throwable, "loadBokehAsync iPhoto failed");
    }

    private void loadBokehCoords(Bitmap bitmap) throws Exception {
        int widthResult = bitmap.getWidth();
        int heightResult = bitmap.getHeight();
        Timber.d("loadBokehAsync coord size[x,y]as(%d,%d)", widthResult, heightResult);

        // Unlike applyFocusPoint, this passes the depth bitmap and its size as the texture size,
        // with no tap coordinate. For example, a 640x480 depth map gives Float2(640, 480).
        List<? extends Uniform<?>> uniforms =
                BokehFilter.createParameters(bitmap,
                        new Float2(widthResult, heightResult),
                        null);

        view.showPremiumItems(uniforms);
        view.hideUnlockPrompt();
    }

    private void hideLoadingAfterBokeh() throws Exception {
        view.hideProgress();
    }

    @Override
    public void save3DAsset(GLTFAsset gltf, Filter filter, Integer watermarkResId) {
        Timber.d("save3DAsset watermark: %b", watermarkResId != null);

        // A null or invalid asset fails at once. It shows the error text, emits reward step 2 so
        // reward observers treat the save as failed, and calls showPhoto(null), the same view
        // outcome as onSave3DAssetError.
        if (gltf == null || !gltf.isValid()) {
            view.showError(
                    view.getContext().getString(R.string.error_save_3d_image));
            emitRewardStep(2);
            view.showPhoto(null);
            return;
        }

        view.showProgress();
        Context context = this.view.getContext();
        // Steps on io: load the optional watermark bitmap, apply the filter and watermark to the
        // asset, write the glTF JSON to a new file, then wrap that file as a GltfPhoto with cached
        // images. RxJava turns an exception thrown inside Observable.create into onError, so any
        // failure along the way reaches onSave3DAssetError.
        disposables.add(Observable.create((ObservableOnSubscribe<Object>) source -> loadBitmapResourceRx(watermarkResId, context, source))
                .flatMap((io.reactivex.functions.Function) (io.reactivex.functions.Function<Optional, ObservableSource>)
                        optionalWatermark -> applyFilterOrWatermarkRx(gltf, filter, optionalWatermark))
                .flatMap((io.reactivex.functions.Function) (io.reactivex.functions.Function<GLTFAsset, ObservableSource>)
                        this::exportGltfJsonRx)
                .map((io.reactivex.functions.Function<File, GltfPhoto>) PreviewPresenter::loadGltfPhoto)
                .subscribeOn(helper.io())
                .observeOn(helper.mainThread())
                .subscribe((io.reactivex.functions.Consumer<GltfPhoto>) this::onGltfPhotoSaved,
                        (io.reactivex.functions.Consumer<Throwable>) this::onSave3DAssetError));
    }

    private ObservableSource exportGltfJsonRx(GLTFAsset asset) throws Exception {
        // Wrapping the write in create defers it until subscription, which keeps the file work on
        // the io scheduler the outer chain subscribes on.
        return Observable.create((ObservableOnSubscribe<Object>) source -> writeGltfJson(asset, source));
    }

    private static void writeGltfJson(GLTFAsset gltf, ObservableEmitter source) throws Exception {
        File outFile = null;
        AppStorage appStorage = AppStorage.getInstance();
        // Names follow the pattern yyyyMMdd-HHmmss-SSS.gltf in the images directory. The loop
        // builds a new name until no file has it, so two saves in the same millisecond do not
        // overwrite each other.
        do {
            outFile = new File(appStorage.getImagesDir(),
                    new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date()) +
                            ".gltf");
        } while (outFile.exists());

        String gltfContent = null;
        // An invalid asset leaves gltfContent null, and that null is passed to writeString
        // unchanged.
        if (!gltf.isValid()) {
            Timber.d("getGltfJsonString: not valid gltf yet");
        } else {
            // The native call returns the asset's glTF JSON as bytes, which are decoded as UTF-8
            // before writing.
            gltfContent = new String(
                    gltf.nativeGetGLTFArray(gltf.handle), StandardCharsets.UTF_8);
        }

        FileUtils.writeString(outFile, gltfContent);
        source.onNext(outFile);
        source.onComplete();
    }

    private static GltfPhoto loadGltfPhoto(File fileGltfJson) throws Exception {
        GltfPhoto iPhoto = new GltfPhoto(fileGltfJson.getAbsolutePath(),
                fileGltfJson.lastModified());
        // prepareCacheImages runs inside the map step on io, before the photo reaches the main
        // thread in onGltfPhotoSaved.
        iPhoto.prepareCacheImages();
        return iPhoto;
    }

    private ObservableSource applyFilterOrWatermarkRx(GLTFAsset gltf,
                                       final Filter filter,
                                       Optional watermarkBitmapOptional)
            throws Exception {
        // Unwraps the Optional made by loadBitmapResourceRx; an empty one means no watermark, and
        // null is passed on.
        if (watermarkBitmapOptional.isEmpty()) {
            return createGltfUpdateObservable(gltf, filter, null);
        } else {
            return createGltfUpdateObservable(gltf, filter,
                    (Bitmap) watermarkBitmapOptional.getValue());
        }
    }

    private void onGltfPhotoSaved(GltfPhoto gltfPhoto) throws Exception {
        // Emits 1 first so observers added by a purchase or a consumed reward see the success. If
        // an earlier save failed after a one-time purchase, the flag set by handleRewardResult is
        // cleared and that purchase is consumed now.
        emitRewardStep(1);
        MmkvStore.getInstance();
        if (MmkvStore.isFailedAutoSaved()) {
            MmkvStore.getInstance();
            MmkvStore.setFailedAutoSaved(false);
            consumeWatermarkPurchase("remove_watermark.times.1");
        }

        view.hideProgress();
        view.showPhoto(gltfPhoto);
    }

    private void onSave3DAssetError(Throwable throwable) throws Exception {
        Timber.e(throwable, "save3DAsset error");

        // Emits 2 so reward observers record the failure, either by setting the auto-save flag or
        // by queuing compensation work.
        emitRewardStep(2);

        String error = view.getContext().getString(R.string.error_save_3d_image);
        view.showError(error);
        view.hideProgress();
        view.showPhoto(null);
    }

    private Observable<GLTFAsset> createGltfUpdateObservable(GLTFAsset gltf,
                                                    Filter filter,
                                                    Bitmap watermarkBitmap) {
        // Like exportGltfJsonRx, create defers the GPU and native work until subscription on the
        // io scheduler.
        return Observable.create((ObservableOnSubscribe<GLTFAsset>) source -> updateGltfRx(gltf, filter, watermarkBitmap, source));
    }

    private void updateGltfRx(
            GLTFAsset gltf, Filter filter,
            Bitmap watermarkBitmap,
            ObservableEmitter source) throws Exception {
        // Starts from the asset's color image. A null filter or a LucidFilter skips the GPU step
        // and keeps this image unchanged.
        Bitmap bitmap = gltf.getColorImage();
        if (filter != null && !(filter instanceof LucidFilter)) {
            Timber.d("updateGltfRx: %s", filter.getName());
            FilterType filterType = FilterType.NONE;
            // Maps the filter name to a FilterType; any name not listed below keeps
            // FilterType.NONE.
            switch (filter.getName()) {
                case "MONOCHROME_MAT":
                    filterType = FilterType.MONOCHROME;
                    break;
                case "LUMINANCETHRSD_MAT":
                    filterType = FilterType.LUMINANCE_THRESHSOLD;
                    break;
                case "POSTERIZE_MAT":
                    filterType = FilterType.POSTERIZE;
                    break;
                case "KUWAHARA_MAT":
                    filterType = FilterType.KUWAHARA;
                    break;
                case "SATURATION_MAT":
                    filterType = FilterType.SATURATION;
                    break;
                case "PIXELATION_MAT":
                    filterType = FilterType.PIXELATION;
                    break;
                case "VIBRANCE_MAT":
                    filterType = FilterType.VIBRANCE;
                    break;
                case "WHITEBALANCE_MAT":
                    filterType = FilterType.WHITE_BALANCE;
                    break;
                case "SWIRL_MAT":
                    filterType = FilterType.SWIRL;
                    break;
                case "SOLARIZE_MAT":
                    filterType = FilterType.SOLARIZE;
                    break;
                case "VIGNETTE_MAT":
                    filterType = FilterType.VIGNETTE;
                    break;
                case "ZOOMBLUR_MAT":
                    filterType = FilterType.ZOOM_BLUR;
                    break;
                case "BOKEH_MAT":
                    filterType = FilterType.BOKEH;
                    break;
                default:
                    // Lookup names carry an index after the first '-': "LOOKUP_MAT-3" gives the
                    // substring "3", id 3, LOOKUP_MINIMALIST. Ids outside 0 to 6 keep NONE.
                    // Without a '-', indexOf returns -1, so the whole name is parsed, parseInt
                    // throws, and the save ends in onSave3DAssetError.
                    if (filter.getName().startsWith("LOOKUP_MAT")) {
                        int filterId = Integer.parseInt(
                                filter.getName().substring(filter.getName().indexOf('-') + 1));
                        switch (filterId) {
                            case 0:
                                filterType = FilterType.LOOKUP_BAY_AREA;
                                break;
                            case 1:
                                filterType = FilterType.LOOKUP_ELEGANT;
                                break;
                            case 2:
                                filterType = FilterType.LOOKUP_FADED;
                                break;
                            case 3:
                                filterType = FilterType.LOOKUP_MINIMALIST;
                                break;
                            case 4:
                                filterType = FilterType.LOOKUP_MODERN_VINTAGE;
                                break;
                            case 5:
                                filterType = FilterType.LOOKUP_RADIANT;
                                break;
                            case 6:
                                filterType = FilterType.LOOKUP_ROOTED;
                                break;
                        }
                    }
            }

            jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter gpuFilter
                    = FilterMapper.createFilter(filterType);
            // Lookup filters receive only an intensity from FilterMapper. GpuFilter instances copy
            // the click coordinate, texture size and depth map from the filter's uniforms, matched
            // by name. Other GPUImage filters receive no parameters.
            if (gpuFilter instanceof jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter) {
                ((jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter)
                        gpuFilter).setIntensity(FilterMapper.getFilterValue(filterType));
            } else {
                if (gpuFilter instanceof GpuFilter) {
                    for (Uniform uniform : filter.getParameters()) {
                        if (uniform.getName().equals("clickCoord")) {
                            Float2 coord = ((Float2Uniform) uniform).value;
                            ((GpuFilter) gpuFilter).setClickCoord(
                                    new float[]{coord.x, coord.y});
                        } else if (uniform.getName().equals("textureSize")) {
                            Float2 coord = ((Float2Uniform) uniform).value;
                            ((GpuFilter) gpuFilter).setTextureSize(
                                    new float[]{coord.x, coord.y});
                        } else if (uniform.getName().equals("depthmap")) {
                            Bitmap value = ((BitmapUniform) uniform).bitmap;
                            ((GpuFilter) gpuFilter).setDepthMap(value);
                        }
                    }
                }
            }

            // GPUImage renders offscreen with the application context, and the filtered bitmap it
            // returns replaces the working image.
            jp.co.cyberagent.android.gpuimage.GPUImage gpuImage = new jp.co.cyberagent.android.gpuimage.GPUImage(
                    LucidPixApplication.getAppContext());
            gpuImage.setFilter(gpuFilter);
            bitmap = gpuImage.getBitmapWithFilterApplied(bitmap);
        }

        Bitmap revisedRgbImage = bitmap;
        // A null image ends the chain with onError instead of passing null into the native image
        // update.
        if (revisedRgbImage == null) {
            Timber.d("updateGltfRx: revisedRgbImage");
            source.onError(new Exception("updateGltfRx null image"));
            return;
        }

        // Any watermark already on the mesh is removed first, so saving again does not stack
        // watermarks, and a null watermarkBitmap leaves the asset unmarked.
        gltf.nativeRemoveWatermark(gltf.handle);

        // watermark
        if (watermarkBitmap != null) {
            // compose returns the image with the mark drawn in; below, this image replaces the
            // asset's image whether or not the mesh watermark is added.
            WatermarkComposer composer = new WatermarkComposer(revisedRgbImage, watermarkBitmap);
            revisedRgbImage = composer.compose();

            // Watermark placement in mesh coordinates, centred on the image
            int width = composer.baseBitmap.getWidth();
            int height = composer.baseBitmap.getHeight();
            int scaledWidth = (int) (width * composer.scaleFactor);
            int scaledHeight = (int) (height * composer.scaleFactor);
            float widthF = width;
            int markWidth = (int) (scaledWidth * 0.32F);
            int markHeight = WatermarkComposer.watermarkHeight(scaledWidth);
            // The mark sits bottom-right inside the scaled area, inset by 10.1% of the width
            // horizontally and 8.5% of the width vertically, then is shifted so 0 is the image
            // centre. Example: width 1000, height 800, scaleFactor 1, and supposing
            // watermarkHeight returns 100. Then markWidth is 320, markLeft is 1000-320-0-101=579
            // and markTop is 800-100-0-85=615, giving the rect (0.079, 0.26875, 0.399, 0.39375).
            int markLeft = width - markWidth - (width - scaledWidth) / 2 - (int) (0.101F * widthF);
            int markTop = height - markHeight - (height - scaledHeight) / 2 - (int) (0.085F * widthF);
            float heightF = height;
            RectF watermarkRectF = new RectF(markLeft / widthF - 0.5F, markTop / heightF - 0.5F,
                    (markLeft + markWidth) / widthF - 0.5F, (markTop + markHeight) / heightF - 0.5F);
            Timber.d("getWatermarkMeshRect: %s", watermarkRectF.toString());

            float u = watermarkRectF.left;
            float v = watermarkRectF.top;
            float w = watermarkRectF.width();
            float h = watermarkRectF.height();

            if (watermarkBitmap == null) {
                Timber.e(new IllegalArgumentException("addWatermark null bitmap"));
            } else if (Math.abs(u) > 0.5f || Math.abs(v) > 0.5f
                    || w < 0.0f || w > 1.0f || h < 0.0f || h > 1.0f) {
                Timber.e(new IllegalArgumentException("addWatermark wrong size"),
                        "%f,%f,%f,%f", u, v, w, h);
            } else {
                // The bitmap becomes an OpenCV Mat so its native address can be passed; the Mat is
                // released straight after the native call.
                Mat matWatermark = MatBitmapUtils.bitmapToMat(watermarkBitmap);
                gltf.nativeAddWatermark(gltf.handle,
                        matWatermark.getNativeObjAddr(), u, v, w, h);
                matWatermark.release();
            }
        }

        // The revised image is handed over by native address with argument 3. The Boolean result
        // is only logged, and the chain emits the asset either way.
        Mat mat = MatBitmapUtils.bitmapToMat(revisedRgbImage);
        boolean replacedOK = gltf.nativeSetImage(gltf.handle,
                mat.getNativeObjAddr(), 3);
        mat.release();

        Timber.d("updateGltfRx: setRevisedRgbImage %b", replacedOK);

        source.onNext(gltf);
        source.onComplete();
    }

    private static void loadBitmapResourceRx(
            Integer watermarkResId,
            Context context, ObservableEmitter source)
            throws Exception {
        Timber.d("loadBitmapResourceRx");
        Bitmap watermarkBitmap = null;
        if (watermarkResId != null) {
            watermarkBitmap = BitmapFactory.decodeResource(context.getResources(),
                    watermarkResId);
        }
        // RxJava 2 rejects null items, so the possibly null bitmap is wrapped in Optional; a null
        // resource id yields an empty Optional and no watermark.
        source.onNext(new Optional(watermarkBitmap));
        source.onComplete();
    }


    /**
     * Does nothing unless billing reports skuId as purchased. It then looks up the cached purchase
     * for "remove_watermark.times.1" and returns quietly if the cache has none. Both callers shown
     * pass that same SKU.
     */
    void consumeWatermarkPurchase(String skuId) {
        if (!billingManager.isPurchased(skuId)) {
            return;
        }

        Purchase purchase;
        if (TextUtils.isEmpty("remove_watermark.times.1")) {
            purchase = null;
        } else {
            purchase = billingManager.purchaseCache.getPurchase("remove_watermark.times.1");
        }
        if (purchase == null) {
            return;
        }

        billingManager.ensureConsumed(purchase);
    }

    @Override
    public void releaseResources() {
        // Skipped when no view is attached. Otherwise the manual-save mark is written on io, and
        // the outcome is only logged.
        if (!isViewAttached2()) {
            return;
        }
        disposables.add(io.reactivex.Completable.fromAction(this::resetSettings)
                .subscribeOn(helper.io())
                .observeOn(helper.mainThread())
                .subscribe(PreviewPresenter::logSceneSaveSuccess,
                        PreviewPresenter::logSceneSaveError));
    }

    private void resetSettings() throws Exception {
        appPreferences.markThreeDPhotoSavedManually();
    }

    private static void logSceneSaveSuccess() throws Exception {
        Timber.d("onLogSPrefSaveSceneClick() exec Succeed.");
    }

    private static void logSceneSaveError(Throwable throwable) throws Exception {
        Timber.e(throwable, "onLogSPrefSaveSceneClick()");
    }

    @Override
    public void removeGalleryItem(IGalleryItem<G> photo) {
        view.showProgress2();
        disposables.add(followRepository.getAuthorName(photo)
                .subscribeOn(helper.io())
                .observeOn(helper.mainThread())
                .doFinally(this::onInviteDone)
                .subscribe(msg -> onFollowResponse(photo, msg),
                        PreviewPresenter::logFollowError));
    }

    /*
    getAuthorName
    */
    private void onInviteDone() throws Exception {
        if (!isViewAttached2()) {
            return;
        }

        view.hideProgress2();
    }

    @Override
    public void maybeShowRateDialog() {
        view.getContext();
        // Shows the rate dialog when the remote rate gate is off or has already been passed.
        // applyAdjustment must have set rateDialogController before this runs.
        if (!RemoteConfigManager.getInstance().isRateGateEnabled() || appPreferences.isRateGatePassed()) {
            rateDialogController.showIfEligible(view.getContext(), 0);
        }
    }

    @Override
    public boolean isPremiumUser() {
        return watermarkRemoved;
    }

    @Override
    public boolean isAdShown() {
        // Reports the deferred refresh flag set by onPurchaseFinished; callers clear it with
        // refreshShareList after acting on it.
        return purchaseRefreshNeeded;
    }

    @Override
    public void refreshShareList() {
        purchaseRefreshNeeded = false;
    }

    @Override
    public void detachView() {
        // The manager is destroyed and nulled before super.detachView, and the listener is
        // dropped, so later billing checks in this presenter see null.
        if (billingManager != null) {
            billingManager.destroy();
            billingManager = null;
        }

        billingListener = null;

        super.detachView();
    }

    @Override
    public boolean isStatusBarOverlapping() {
        // Returns false once detachView has nulled the manager.
        return billingManager != null && billingManager.hasWatermarkRemoval();
    }

    @Override
    public void enterFaceAdjust() {
        view.showProgress();
        // The reward count decides the toolbar: a count above 0 shows it, while 0 or an error
        // hides it.
        disposables.add(rewardRepository.getRewardCount()
                .subscribeOn(helper.io())
                .observeOn(helper.mainThread())
                .doFinally(this::hideLoadingAfterCheck)
                .subscribe(this::onRewardChecked,
                        this::onRewardCheckError));
    }

    /*
    checkRewardForRemoveWatermark
     */
    private void onRewardChecked(Integer count) throws Exception {
        Timber.d("checkRewardForRemoveWatermark: %d", count);

        view.setToolbarVisible(count > 0);
    }

    /*
    checkRewardForRemoveWatermark
    */
    private void onRewardCheckError(Throwable throwable) throws Exception {
        Timber.w(throwable, "checkRewardForRemoveWatermark error");

        view.setToolbarVisible(false);
    }

    /*
    checkRewardForRemoveWatermark
     */
    private void hideLoadingAfterCheck() throws Exception {
        view.hideProgress();
    }

    @Override
    public void exitFaceAdjust() {
        view.showProgress();
        // Spends one watermark reward. On success the presenter marks watermarkRemoved and waits
        // for the next save outcome on rewardSubject.
        disposables.add(rewardRepository.consumeWatermarkReward()
                .subscribeOn(helper.io())
                .observeOn(helper.mainThread())
                .doFinally(this::hideLoadingAfterReward)
                .subscribe(this::onRewardConsumed,
                        this::onRewardConsumeError));
    }

    private void hideLoadingAfterReward() throws Exception {
        view.hideProgress();
    }

    /*
    consumeRewardForRemoveWatermark
     */
    private void onRewardConsumed(Boolean res) throws Exception {
        Timber.d("consumeRewardForRemoveWatermark: %b", res);
        if (res) {
            watermarkRemoved = true;

            view.showRewardBadge();
            view.hideAdLoading();
            // take(1) ends this subscription after one outcome, unlike the purchase listener's
            // open-ended subscription.
            disposables.add(rewardSubject.take(1).subscribe(
                    PreviewPresenter::onRewardConsumeResult));
        } else {
            view.showToast(R.string.consume_reward_failed);
        }
    }

    /*
    consumeRewardForRemoveWatermark
    */
    private static void onRewardConsumeResult(Integer result) throws Exception {
        if (1 == result) {
            Timber.d("Image without watermark has been saved");
            AnalyticsHub.logEvent("removewatermark_reward_consume_success");
        } else if (2 == result) {
            // A failed save after a spent reward queues RewardCompensationWork once. A null
            // request skips the queueing, but the failure event is still logged.
            OneTimeWorkRequest work = RewardCompensationWork.buildRequest();
            if (work != null) {
                WorkManager.getInstance(LucidPixApplication.getAppContext()).enqueue(work);
            }
            AnalyticsHub.logEvent("removewatermark_reward_auto_save_failed");
        }
    }

    /*
    consumeRewardForRemoveWatermark
     */
    private void onRewardConsumeError(Throwable throwable) throws Exception {
        Timber.e(throwable, "consumeRewardForRemoveWatermark error");

        view.showToast(R.string.consume_reward_failed);
    }

    @Override
    public void toggleBottomPanel() {
        view.showProgress();
        // The invite link must arrive within 10 seconds. A timeout error reaches onInviteError and
        // its retry toast, and an empty link shows the same toast.
        disposables.add(inviteRepository.getInviteLink()
                .timeout(10, TimeUnit.SECONDS)
                .subscribeOn(helper.io())
                .observeOn(helper.mainThread())
                .doFinally(view::hideProgress)
                .subscribe(this::showSaveResult,
                        this::onInviteError));
    }

    /*
    inviteFriendsForReward
     */
    private void showSaveResult(String shortLink) throws Exception {
        if (TextUtils.isEmpty(shortLink)) {
            view.showToast(R.string.error_try_again);
        } else {
            view.showInviteLink(shortLink);
        }
    }

    /*
    inviteFriendsForReward
     */
    private void onInviteError(Throwable throwable) throws Exception {
        Timber.e(throwable, "inviteFriendsForReward error");

        view.showToast(R.string.error_try_again);
    }

    /*
    Reward Flow
     */
    void emitRewardStep(int step) {
        // PublishSubject.onNext is synchronous, so subscribed handlers run on the caller's thread
        // during this call; values sent before anyone subscribes are dropped.
        rewardSubject.onNext(step);
    }
}
