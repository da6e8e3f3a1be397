/*
 * Wraps the Play Billing client in a process-wide singleton that runs purchase flows, queries
 * owned products, verifies and acknowledges purchases, and retries failed consumptions. Every
 * billing call goes through ensureConnected(), a cold observable that starts a new connection
 * attempt on each subscription, so the retryWhen(RetryWithDelay) wrappers reconnect by
 * resubscribing. A flow goes purchase() → startPurchaseFlow() → querySkuDetails() →
 * launchBillingFlow(). Its result returns through onPurchasesUpdated() to
 * handlePurchasesUpdated(), which settles the emitter stored in purchasesEmitter and reports to
 * the PurchaseListener. New purchases are checked by a callable cloud function, then acknowledged
 * and stored in the PurchaseCache. Tokens whose consumption failed are kept in the MMKV store and
 * retried. initialize() must run before any flow, because until then billingClient is null and
 * every connection attempt ends in an error.
 */
package com.selbelor.lucidpix.billingmodule.billing;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.billingmodule.billing.cache.PurchaseCache;
import com.selbelor.lucidpix.billingmodule.billing.cache.PurchaseCache$1;
import com.selbelor.lucidpix.billingmodule.billing.cache.PurchaseCache$2;
import com.selbelor.lucidpix.billingmodule.exceptions.BillingException;
import com.selbelor.lucidpix.billingmodule.exceptions.BillingSetupException;
import com.selbelor.lucidpix.billingmodule.exceptions.ConnectionException;
import com.selbelor.lucidpix.billingmodule.exceptions.PurchaseException;
import com.selbelor.lucidpix.billingmodule.exceptions.SkuException;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.rxutil.RetryWithDelay;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;
import com.selbelor.util.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.CompositeDisposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import logging.core.Logger;

/**
 * Handles Google Play purchases and subscriptions.
 */
public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Weak so the singleton does not keep a finished activity reachable; it is set by purchase()
     * and read for toasts and for launching the billing flow.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Volatile is needed for the double-checked locking in getInstance(), so that another thread
     * never sees a partly constructed instance.
     */
    private static volatile BillingManager instance;

    /**
     * Set to true on a successful or already-ready connection, and set to false when the client is
     * null or the service disconnects.
     */
    private boolean connected;

    /**
     * receives the purchase callbacks
     */
    private PurchaseListener listener;

    /**
     * used for purchasing product
     */
    private BillingClient billingClient;

    /**
     * used for verifying purchase signatures
     */
    private FirebaseFunctions functions;

    /**
     * Becomes true only when destroy() finds a live client, and is reset by initialize(); it only
     * appears in error messages.
     */
    private boolean destroyed = false;

    /**
     * Holds -1 until the first setup callback, or when that callback gets a null result; otherwise
     * it holds the response code of the latest setup attempt.
     */
    public int setupResponseCode = -1;

    /**
     * bound to the pending purchase emitter
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Details of the product whose flow was launched last; every onPurchaseSuccess call passes
     * them on, including calls for purchases found by a query.
     */
    private SkuDetails skuDetails;

    /**
     * caches the purchase records
     */
    public PurchaseCache purchaseCache;

    /**
     * Emitter of the current purchase() subscription, assigned in querySkuDetails(). The flow's
     * result arrives later through the Play callback, so handlePurchasesUpdated(),
     * handlePurchase() and handleUnverifiedPurchase() end the subscription through this field. It
     * is null before the first flow and after destroy().
     */
    private ObservableEmitter<List<Purchase>> purchasesEmitter = null;

    /**
     * Singleton Design
     */
    private BillingManager() {
        // The cache gets notifyBillingRetry as its callback, so it can reach the listener's
        // onRetry().
        purchaseCache = new PurchaseCache(this::notifyBillingRetry);
        // At this point initialize() cannot have run on this instance, so billingClient is still
        // null when the consumption retries start connecting.
        restorePurchases();
    }

    public static BillingManager getInstance() {
        // The unsynchronized first check avoids taking the lock once the instance exists; the
        // second check inside the lock stops two threads from both constructing it.
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager();
                }
            }
        }
        return instance;
    }

    /**
     * @param purchaseListener will deal purchase succeed and purchase failure
     */
    public final void initialize(PurchaseListener purchaseListener) {
        // A later call replaces both the listener and the client; the new client is not connected
        // here, because connecting happens lazily in ensureConnected().
        this.listener = purchaseListener;
        functions = FirebaseFunctions.getInstance();
        // get billing client instance
        billingClient = BillingClient.newBuilder(LucidPixApplication.getAppContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Clears the flag set by destroy(), so error messages no longer report a destroyed manager
        // after re-initialization.
        destroyed = false;
    }

    /**
     * Turns the callable's data map into a string: "true" when "verified" is Boolean.TRUE,
     * otherwise "false", or the "message" value if one is present. A missing key, a failed call
     * (getResult() throws) or a map of another shape is logged and yields "". The continuation
     * therefore still succeeds; for example, {verified: false, message: "x"} gives "x" and {}
     * gives "".
     */
    private static String parseVerifyResult(Task<HttpsCallableResult> task) throws Exception {
        String result = "";

        try {
            HttpsCallableResult callableResult = task.getResult();
            HashMap map = (HashMap) callableResult.getData();
            if (map.containsKey("verified")) {
                Boolean verified = (Boolean) map.get("verified");
                result = (verified == Boolean.TRUE) ? "true" : "false";
                if (verified != Boolean.TRUE && map.containsKey("message")) {
                    result = (String) map.get("message");
                }
            }
        } catch (Exception e) {
            Logger.trace(e);
        }

        return result;
    }

    /**
     * @param msgId show message on screen
     */
    private void showMessage(int msgId) {
        ToastUtils.showToast(getActivity(), msgId);
    }

    /**
     * Null or empty SKUs count as not purchased. Only "remove_watermark" also accepts the
     * persisted flag in the MMKV store; every other SKU depends only on the in-memory cache map
     * keyed by SKU.
     */
    public final boolean isPurchased(String sku) {
        if (TextUtils.isEmpty(sku)) {
            return false;
        }

        boolean purchased = false;
        PurchaseCache cache = this.purchaseCache;
        if ("remove_watermark".equals(sku)) {
            purchased = MmkvStore.getInstance().getStore().decodeBool("key_watermark_purchased")
                    || cache.purchaseMap.containsKey(sku);
        } else {
            purchased = cache.purchaseMap.containsKey(sku);
        }
        Logger.info("product:" + sku + ", purchased:" + purchased);

        return purchased;
    }

    /**
     * 1. check whether purchase is success
     * 2. verify purchase
     * 3. cache purchase record after purchase completed
     * 4. acknowledge purchase if needed
     *
     * @param manual true when the purchases come from a purchase query instead of the purchase flow
     */
    private void handlePurchasesUpdated(BillingResult result, List<Purchase> purchases, boolean manual) {
        // Shared by the Play purchase callback (manual false) and by purchase queries (manual
        // true). An OK code with a null or empty list is still reported as a failure to both the
        // listener and the emitter.
        int code = result.getResponseCode();

        if (BillingClient.BillingResponseCode.OK == code) {
            if (purchases == null || purchases.size() <= 0) {
                if (listener != null) {
                    listener.onPurchaseFinished(false);
                }

                if (purchasesEmitter != null) {
                    purchasesEmitter.onError(new BillingException("Empty purchases list."));
                }
                return;
            }

            // Each purchase may start an asynchronous verification, so the cache contents emitted
            // just below can lack purchases whose verification is still running.
            for (Purchase purchase : purchases) {
                handlePurchase(purchase, manual);
            }
            // If handlePurchase already signalled an error on this emitter, the Rx create emitter
            // drops these later signals.
            if (purchasesEmitter != null) {
                purchasesEmitter.onNext(new ArrayList<>(purchaseCache.getPurchases()));
                purchasesEmitter.onComplete();
            }
            return;
        } else if (BillingClient.BillingResponseCode.USER_CANCELED == code) {
            Logger.debug("onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            // The cancel toast is shown only for a user-started flow, never for background
            // queries.
            if (!manual) {
                showMessage(R.string.purchase_user_cancel);
            }
            logPurchaseFailure(purchases, code);

        } else if (BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED == code) {
            // Re-queries owned purchases, so the item the store reports as owned reaches the cache
            // through the manual path.
            observePurchases().subscribe();
            logPurchaseFailure(purchases, code);
        } else if (BillingClient.BillingResponseCode.SERVICE_DISCONNECTED == code) {
            // Reconnection is started in the background; this update still ends as a failure
            // below.
            ensureConnected().retryWhen(new RetryWithDelay()).subscribe();
            logPurchaseFailure(purchases, code);
        } else {
            Logger.error(new Exception("Something wrong when purchase code:" + code + ", msg:" + result.getDebugMessage()));
            logPurchaseFailure(purchases, code);
        }

        // Every non-OK code falls through to here.
        if (listener != null) {
            listener.onPurchaseFinished(false);
        }

        if (purchasesEmitter != null) {
            // A user cancel completes the flow's observable normally with the cached purchases, so
            // subscribers can tell it apart from the errors below.
            if (BillingClient.BillingResponseCode.USER_CANCELED != code) {
                purchasesEmitter.onError(new BillingException("code:" + result.getResponseCode() + ", msg:" + result.getDebugMessage()));
            } else {
                purchasesEmitter.onNext(new ArrayList<>(purchaseCache.getPurchases()));
                purchasesEmitter.onComplete();
            }
        }
    }

    /**
     * A purchased item takes one of three paths. A token whose consumption failed earlier is
     * consumed again and reported as a success without verification. A purchase equal to the
     * cached one is acknowledged and reported. Any other purchase is verified on the server, and
     * the result arrives in onVerifyComplete(). Pending and other states fall through to the
     * failure report.
     */
    private void handlePurchase(Purchase purchase, boolean manual) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (consumeIfPending(purchase)) {
                if (listener != null) {
                    listener.onPurchaseSuccess(purchase, manual, skuDetails);
                }
                return;
            }

            if (isCachedPurchase(purchase)) {
                // safely acknowledge purchase
                acknowledgeIfNeeded(purchase);
                if (listener != null) {
                    listener.onPurchaseSuccess(purchase, manual, skuDetails);
                }
                return;
            }

            Task<String> queryTask = verifyPurchase(purchase);
            queryTask.addOnCompleteListener(task -> {
                    onVerifyComplete(purchase, manual, task);
            });
            return;
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            Logger.info("handlePurchase - state: pending for " + purchase.getSku());
            showMessage(R.string.purchase_state_pending);
        }

        // Reached for pending purchases and for any state other than PURCHASED.
        if (listener != null) {
            listener.onPurchaseFinished(false);
        }

        if (purchasesEmitter != null) {
            purchasesEmitter.onError(new BillingException("sku:" + purchase.getSku() + ", state:" + purchase.getPurchaseState()));
        }
    }

    /**
     * A failed verification task or any result other than exactly "true" counts as unverified. For
     * example, a server message "expired" or an empty result from parseVerifyResult both go to
     * handleUnverifiedPurchase().
     */
    private void onVerifyComplete(Purchase purchase, boolean manual, Task<String> task) {
        if (!task.isSuccessful()) {
            Exception e = task.getException();

            if (e instanceof FirebaseFunctionsException) {
                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                FirebaseFunctionsException.Code code = ffe.getCode();
                Object details = ffe.getDetails();
            }

            handleUnverifiedPurchase(purchase, manual);

            if (e != null) {
                Logger.error(e);
            } else {
                Logger.error(new Exception("verifySignature: onFailure"));
            }
        } else {
            String verifyResult = task.getResult();
            if (!"true".equals(verifyResult)) {
                handleUnverifiedPurchase(purchase, manual);
            } else {
                Logger.info("Got a verified purchase: " + purchase);
                // Acknowledging happens before caching; acknowledgeIfNeeded() skips one-time
                // products and purchases that are already acknowledged.
                acknowledgeIfNeeded(purchase);

                // store the verified purchase locally and in its purchase history
                PurchaseCache cache = purchaseCache;
                if (purchase == null) {
                    Logger.info("Failed to insert purchase record for sku: %s", purchase != null ? purchase.getSku() : "null");
                } else {
                    // The cache is keyed by SKU, so a newer purchase of the same SKU replaces the
                    // older entry. The record is then written to purchases/{userId}/history/{sku}
                    // with the raw JSON and the signature, and the cache's own listeners handle
                    // the outcome.
                    cache.purchaseMap.put(purchase.getSku(), purchase);
                    Map<String, Object> record = new HashMap<>();
                    record.put("original_json", purchase.getOriginalJson());
                    record.put("signature", purchase.getSignature());
                    cache.firestore.collection("purchases").document(cache.userId)
                            .collection("history").document(purchase.getSku())
                            .set(record)
                            .addOnSuccessListener(new PurchaseCache$2(cache, purchase))
                            .addOnFailureListener(new PurchaseCache$1(cache));
                }

                if (listener != null) {
                    listener.onPurchaseSuccess(purchase, manual, skuDetails);
                }

                // Purchases found by a query are reported to the listener but get no success
                // toast.
                if (!manual) {
                    showMessage(R.string.purchase_success);
                }
            }
            Logger.info("handlePurchase-verifySignature, result:" + verifyResult);
        }
    }

    /**
     * The stored set holds purchase tokens, since handleConsumeResult() adds tokens to it.
     * Returning true means a consumption retry has started; its outcome reaches the listener later
     * through onConsumeResult().
     */
    private boolean consumeIfPending(Purchase purchase) {
        Set<String> mPendingPurchaseTokens = MmkvStore.getInstance().getConsumeFailedSkus();
        if (mPendingPurchaseTokens == null || !mPendingPurchaseTokens.contains(purchase.getPurchaseToken())) {
            return false;
        }

        // consumption of this purchase failed earlier, try it again
        ensureConsumed(purchase);
        return true;
    }

    /**
     * Matches only the two watermark product ids; null or empty input gives false.
     */
    public static boolean isRemoveWatermarkSku(String sku) {
        if (TextUtils.isEmpty(sku)) {
            return false;
        }

        return "remove_watermark".equals(sku) ||
                "remove_watermark.times.1".equals(sku);
    }

    public final boolean hasWatermarkRemoval() {
        // Goes through isPurchased(), so for "remove_watermark" the persisted flag also counts.
        return isPurchased("remove_watermark") || isPurchased("remove_watermark.times.1");
    }

    /**
     * Uses Purchase.equals against the entry cached for the same SKU; a purchase that differs from
     * the cached one, or has no cached entry, goes to server verification.
     */
    private boolean isCachedPurchase(Purchase purchase) {
        Purchase cached = purchaseCache.getPurchase(purchase.getSku());

        return cached != null && cached.equals(purchase);
    }

    /**
     * Acknowledges the purchase unless it is a one-time product or already acknowledged.
     */
    private void acknowledgeIfNeeded(Purchase purchase) {
        // SKUs listed in ProductIds.oneTimeSkus are never acknowledged here, and neither are
        // purchases Play already marks as acknowledged.
        if (ProductIds.oneTimeSkus.contains(purchase.getSku()) || purchase.isAcknowledged()) {
            return;
        }

        acknowledgePurchase(purchase);
    }

    /**
     * Acknowledge a purchase.
     */
    private void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // Before initialize() or after destroy() the acknowledgement is skipped without any
        // report.
        if (billingClient != null) {
            billingClient.acknowledgePurchase(params, acknowledgeListener
                    -> logAcknowledgeResult(purchase, acknowledgeListener));
        }
    }

    /**
     * Only logs the result; a failed acknowledgement is not retried from here.
     */
    private static void logAcknowledgeResult(Purchase purchase, BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Logger.info("Acknowledge finished for purchase: " + purchase.getSku());
        } else {
            Logger.info("Acknowledge failed for purchase: " + purchase.getSku()
                    + ", code:" + billingResult.getResponseCode()
                    + ", msg:" + billingResult.getDebugMessage());
        }
    }

    /**
     * The keys are the parameter names sent to the verifySignature function: the purchase's
     * original JSON as "signedData" and its signature.
     */
    private static Map<String, String> buildVerifyParams(Purchase purchase) {
        Map<String, String> data = new HashMap<>();
        data.put("signedData", purchase.getOriginalJson());
        data.put("signature", purchase.getSignature());
        return data;
    }

    /**
     * Verify the purchase signature through the verifySignature cloud function
     * @return Task: "true" when verified, otherwise "false", the failure message or an empty String
     */
    private Task<String> verifyPurchase(Purchase purchase) {
        // Without the functions client (before initialize() or after destroy()), the purchase
        // resolves to "false" at once and is treated as unverified.
        if (functions == null) {
            return Tasks.forResult("false");
        }
        Map<String, String> data = buildVerifyParams(purchase);

        // continueWith maps the callable result to a string; because parseVerifyResult() catches
        // its own errors, a failed call becomes a successful task holding "".
        return functions
                .getHttpsCallable("verifySignature")
                .call(data)
                .continueWith(task -> parseVerifyResult(task));
    }

    /**
     * Retries the consumption of purchases whose consumption failed before,
     * tokens without a cached purchase are dropped
     */
    private void consumeFailedPurchases() {
        // Each stored token is matched against the cached purchases by a linear scan of their
        // tokens. Empty tokens and tokens with no cached purchase are removed from the store, and
        // matched purchases are consumed again.
        Set<String> mPendingPurchaseTokens = MmkvStore.getInstance().getConsumeFailedSkus();
        if (mPendingPurchaseTokens == null) {
            return;
        }

        if (purchaseCache == null) {
            return;
        }

        for (String token : mPendingPurchaseTokens) {
            PurchaseCache cache = this.purchaseCache;
            Purchase p = null;
            if (!TextUtils.isEmpty(token)) {
                for (Map.Entry<String, Purchase> entry : cache.purchaseMap.entrySet()) {
                    if (token.equals(entry.getValue().getPurchaseToken())) {
                        p = entry.getValue();
                        break;
                    }
                }
            }
            if (p == null) {
                MmkvStore.getInstance().removeConsumeFailedSku(token);
            } else {
                // consume the purchase item
                ensureConsumed(p);
            }
        }
    }

    private Observable<Boolean> ensureConnected() {
        // Each subscription calls connectBillingClient() again, which is why resubscribing through
        // retryWhen makes a fresh connection attempt; it emits true once and completes, or it
        // errors.
        return Observable.create(emitter -> connectBillingClient(emitter));
    }

    /**
     * BillingClient has to be connected before goto any action
     *
     * @param sku  product id
     * @param type BillingClient.SkuType: inapp or subs
     * @return Observable<List<Purchase>>
     */
    public final Observable<List<Purchase>> purchase(Activity activity, String sku, String type) {
        // The activity is stored before subscription, because the flow only starts when the
        // returned cold observable is subscribed. Each subscription starts a new flow and takes
        // over purchasesEmitter.
        activityRef = new WeakReference<>(activity);
        return Observable.create(emitter -> startPurchaseFlow(sku, type, emitter));
    }

    /**
     * consume the purchase once the BillingClient is connected
     */
    public final void ensureConsumed(Purchase purchase) {
        // Consumption starts in the background; the outcome is reported through
        // handleConsumeResult() and the listener, not through a return value.
        ensureConnected()
                .retryWhen(new RetryWithDelay())
                .subscribe(connected -> consumePurchase(purchase, connected));
    }

    /**
     * consume the purchase record, so this goods can be bought again after this consumption
     */
    private void consumePurchase(Purchase purchase, Boolean connected) throws Exception {
        // Without a client, the listener gets an empty token and the ERROR code, and no token is
        // stored for a later retry.
        if (billingClient == null) {
            if (listener != null) {
                listener.onConsumeResult("", BillingClient.BillingResponseCode.ERROR);
            }
            return;
        }

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.consumeAsync(consumeParams, (result, token) -> {
            handleConsumeResult(purchase, result, token);
        });
    }

    /**
     * OK removes the token from the stored set and tells the cache. Any other code logs an
     * analytics event and stores the token, so restorePurchases() or consumeIfPending() can retry
     * it. SERVICE_DISCONNECTED also starts a reconnect, and ITEM_NOT_OWNED is treated as already
     * consumed, so the token is dropped again. The listener receives the token and the code in
     * every case.
     */
    private void handleConsumeResult(Purchase purchase, BillingResult result, String token) {
        int code = result.getResponseCode();

        if (BillingClient.BillingResponseCode.OK == code) {
            MmkvStore.getInstance().removeConsumeFailedSku(token);
            purchaseCache.onConsumed(token);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("item_name", purchase.getSku());

            AnalyticsHub.logEventWithParams("iap_consume_failed", bundle);

            // remember the token so the consumption can be retried
            Set<String> pendingTokens = MmkvStore.getInstance().getConsumeFailedSkus();
            if (pendingTokens == null) {
                pendingTokens = new HashSet<>();
            }
            pendingTokens.add(token);
            // The set is written back under "key_consume_failed", including the new token.
            MmkvStore.getStore().putStringSet("key_consume_failed", pendingTokens);

            if (BillingClient.BillingResponseCode.SERVICE_DISCONNECTED == code) {
                ensureConnected().retryWhen(new RetryWithDelay((byte) 0)).subscribe();
            } else if (BillingClient.BillingResponseCode.ITEM_NOT_OWNED == code) {
                MmkvStore.getInstance().removeConsumeFailedSku(token);
                purchaseCache.onConsumed(token);
            } else {
                Logger.error(new Exception("Consumption failed. sku: " + purchase.getSku() + ", result: " + code));
            }
        }

        if (listener != null) {
            listener.onConsumeResult(token, code);
        }
    }

    /**
     * destroy essential instances
     */
    public final void destroy() {
        // The connection is ended before the reference is dropped. The singleton instance itself
        // survives, so initialize() has to run again before billing can be used.
        Logger.info("Destroying the manager.");

        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
            destroyed = true;
        }

        if (functions != null) {
            functions = null;
        }

        if (disposables != null) {
            disposables.dispose();
            disposables = null;
        }

        if (purchasesEmitter != null) {
            purchasesEmitter = null;
        }

        listener = null;

        skuDetails = null;
    }

    public final Observable<List<Purchase>> observePurchases() {
        // Cold observable: each subscription connects and queries both in-app and subscription
        // purchases.
        return Observable.create(emitter -> queryPurchasesAsync(emitter));
    }

    public final void restorePurchases() {
        // Restoring here only means retrying consumptions that failed before.
        consumeFailedPurchases();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Results from launched flows arrive here, so they take the non-manual path with toasts.
        handlePurchasesUpdated(result, purchases, false);
    }

    private void notifyBillingRetry() {
        // Invoked by the PurchaseCache through the callback passed in the constructor.
        if (listener != null) {
            listener.onRetry();
        }
    }

    private void startPurchaseFlow(String sku, String type, ObservableEmitter<List<Purchase>> emitter) throws Exception {
        // If connecting still fails after the retries, the error ends the caller's purchase
        // observable.
        ensureConnected()
                .retryWhen(new RetryWithDelay())
                .subscribe(connected -> querySkuDetails(emitter, sku, type, connected), emitter::onError);
    }

    /**
     * can not check purchases without connecting to BillingClient
     */
    private void queryPurchasesAsync(ObservableEmitter<List<Purchase>> emitter) throws Exception {
        // A connection error that remains after the retries reaches the query subscriber.
        ensureConnected()
                .retryWhen(new RetryWithDelay())
                .subscribe(connected -> queryPurchasesInternal(emitter, connected), emitter::onError);
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through a listener
     */
    private void queryPurchasesInternal(ObservableEmitter<List<Purchase>> emitter, Boolean connected) throws Exception {
        // In-app purchases are queried first. Subscriptions are added only when the feature check
        // and the subscription query both return OK; otherwise only in-app purchases are reported,
        // and the subscription errors are just logged. The in-app result's code decides how this
        // emitter ends, and any exception thrown in between is sent to the emitter.
        try {
            long startTime = System.currentTimeMillis();

            if (billingClient == null) {
                emitter.onError(new SkuException("BillingClient is null" + destroyed));
                return;
            }

            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

            BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            int responseCode = billingResult.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                if (BillingClient.BillingResponseCode.SERVICE_DISCONNECTED == responseCode) {
                    ensureConnected().retryWhen(new RetryWithDelay()).subscribe();
                } else {
                    Logger.error(new BillingSetupException("isSubscriptionSupported() got an error response: " + responseCode
                            + ", msg:" + billingResult.getDebugMessage()));
                }
            }
            // Any non-OK code, including a disconnect that only triggers a background reconnect,
            // counts as no subscription support for this query.
            boolean areSubscriptionsSupported = responseCode == BillingClient.BillingResponseCode.OK ? true : false;
            if (areSubscriptionsSupported) {
                Purchase.PurchasesResult purchasesResult2 = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                List<Purchase> subscriptions = purchasesResult2.getPurchasesList();
                if (purchasesResult2.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<Purchase> iapPurchases = purchasesResult.getPurchasesList();
                    if (iapPurchases != null && subscriptions != null) {
                        // Subscriptions are appended to the list held by the in-app result, not to
                        // a copy.
                        iapPurchases.addAll(subscriptions);
                    }
                } else {
                    Logger.warn(new ConnectionException("Got an error response trying to query subscription purchases, code:" + purchasesResult2.getResponseCode()));
                }
            }
            // handlePurchasesUpdated() settles the stored flow emitter, not this one, so a query
            // made while a flow is pending also ends that flow's observable.
            handlePurchasesUpdated(purchasesResult.getBillingResult(), purchasesResult.getPurchasesList(), true);
            if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Emits the list exactly as Play returned it; verification continues
                // asynchronously and only updates the cache.
                emitter.onNext(purchasesResult.getPurchasesList());
                emitter.onComplete();
            } else if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                // reconnect
                ensureConnected().retryWhen(new RetryWithDelay()).subscribe();

                emitter.onError(new PurchaseException("Billing service disconnected"));
            } else {
                emitter.onError(new ConnectionException("queryPurchases() got an error response code: " + purchasesResult.getResponseCode()));
            }
        } catch (Exception e) {
            emitter.onError(e);
        }
    }

    /**
     * Start BillingClient set up
     */
    private void connectBillingClient(ObservableEmitter<Boolean> emitter) throws Exception {
        // A null client means initialize() was never called or destroy() has run. Errors from here
        // drive the callers' retryWhen(new RetryWithDelay()).
        if (billingClient == null) {
            connected = false;
            emitter.onError(new SkuException("BillingClient is null, isDestroy:" + destroyed));
            return;
        }

        // An already ready client emits at once, without calling onBillingConnected().
        if (billingClient.isReady()) {
            connected = true;
            emitter.onNext(true);
            emitter.onComplete();
            return;
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public final void onBillingSetupFinished(BillingResult result) {
                // Keeps the code for outside readers even when setup fails.
                setupResponseCode = (result != null) ? result.getResponseCode() : -1;

                if (setupResponseCode == BillingClient.BillingResponseCode.OK) {
                    connected = true;

                    if (listener != null) {
                        // The listener hears about a connection only when a new setup succeeds.
                        listener.onBillingConnected();
                    }

                    emitter.onNext(true);
                    emitter.onComplete();
                } else {
                    emitter.onError(new BillingSetupException("Billing service disconnected, code:"
                            + result.getResponseCode() + ", msg:" + result.getDebugMessage()));
                }
            }

            @Override
            public final void onBillingServiceDisconnected() {
                // This callback can come after the emitter has already completed, for example when
                // a connection drops later.
                connected = false;
                emitter.onError(new BillingSetupException("Billing service disconnected"));
            }
        });
    }

    /**
     * Launches the Google Billing flow for the first queried SKU,
     * the purchase result reaches the cached purchase emitter through onPurchasesUpdated()
     */
    private void launchBillingFlow(ObservableEmitter<List<Purchase>> emitter, String sku, BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // With no details for the SKU, the flow ends as a failure: a toast, the listener and the
        // emitter all report it, and the error message records the package name and the query's
        // code.
        if (skuDetailsList == null || skuDetailsList.size() == 0) {
            showMessage(R.string.purchase_failed_title);

            if (listener != null) {
                listener.onPurchaseFinished(false);
            }

            emitter.onError(new BillingException("Failed to purchase " + sku + ", since list is null"
                    + ", pkg:" + LucidPixApplication.getAppContext().getPackageName()
                    + ", code:" + billingResult.getResponseCode() + ", msg:" + billingResult.getDebugMessage()));
            return;
        }

        // The FlowParams are used to start the
        // purchase flow launchBillingFlow
        Activity activity = getActivity();

        // Fail right away if the activity reference is gone.
        if (activity == null) {
            if (listener != null) {
                listener.onPurchaseFinished(false);
            }

            emitter.onError(new BillingException("Failed to purchase " + sku + ", since activity is null."));
            return;
        }

        // Only the first details entry is used; querySkuDetails() asks for a single SKU.
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetailsList.get(0))
                .build();
        BillingResult result2 = billingClient.launchBillingFlow(activity, params);
        // Kept for onPurchaseSuccess(), so later callbacks, including manual query results,
        // carry the details of the last launched product.
        skuDetails = skuDetailsList.get(0);

        int code = result2.getResponseCode();

        // On OK the emitter stays open until onPurchasesUpdated() delivers the outcome.
        if (BillingClient.BillingResponseCode.OK == code) {
            Logger.info("Good to go launch purchase flow for " + sku);
        } else if (BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED == code) {
            // Only logged here, so the emitter stays open.
            Logger.info("Item already owned sku:" + sku);
        } else {
            emitter.onError(new BillingException("Failed to launchBillingFlow, code:" + code + ", msg:" + result2.getDebugMessage()));
        }
    }

    /**
     * Retrieve details of the given product from the Google Play billing server,
     * then launch the purchase flow for it.
     */
    private void querySkuDetails(ObservableEmitter<List<Purchase>> emitter, String sku, String type, Boolean connected) throws Exception {
        // The null check has to come before the emitter swap, so a destroyed manager fails this
        // subscription without touching the current flow.
        if (billingClient == null) {
            emitter.onError(new SkuException("BillingClient is null, isDestroy:" + destroyed));
            return;
        }

        // the new purchase flow replaces a still pending emitter
        if (this.purchasesEmitter != null && !this.purchasesEmitter.isDisposed()) {
            disposables.clear();
        }

        // observe purchase records
        this.purchasesEmitter = emitter;
        // From here, results for this flow are delivered through the field rather than the local
        // emitter.
        this.purchasesEmitter.setDisposable(disposables);

        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        // The type must match the product kind (inapp or subs), or the query returns no details
        // and launchBillingFlow() fails.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(type).build();

        // The lambda's skuDetails parameter is the queried list, not the field with the same name,
        // which launchBillingFlow() sets.
        billingClient.querySkuDetailsAsync(params, (result, skuDetails) -> {
            launchBillingFlow(emitter, sku, result, skuDetails);
        });
    }

    /**
     * Every purchase writes the same "item_name" key, so only the last non-null SKU survives; for
     * example, [a, b] logs item_name=b. A null list logs only the code.
     */
    private static void logPurchaseFailure(List<Purchase> purchases, int code) {
        Bundle bundle = new Bundle();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase != null) {
                    bundle.putString("item_name", purchase.getSku());
                }
            }
        }
        bundle.putInt("code", code);
        AnalyticsHub.logEventWithParams("iab_purchase_failed", bundle);
    }

    /**
     * verify failed, report the purchase as failed
     */
    private void handleUnverifiedPurchase(Purchase purchase, boolean manual) {
        // The SKU is removed from the cache. Only "remove_watermark" clears the persisted flag,
        // while "remove_watermark.times.1" keeps relying on the cache alone.
        if (!manual) {
            showMessage(R.string.purchase_failed_title);
        }
        purchaseCache.removePurchase(purchase.getSku());
        if ("remove_watermark".equals(purchase.getSku())) {
            MmkvStore.getInstance().setWatermarkPurchased(false);
        }
        if (listener != null) {
            listener.onPurchaseFinished(false);
        }

        if (purchasesEmitter != null) {
            purchasesEmitter.onError(new BillingException("item:" + purchase.getSku()));
        }
    }

    /**
     * Returns null when purchase() was never called or the activity has been garbage collected.
     */
    private Activity getActivity() {
        Activity activity = null;
        if (activityRef != null && activityRef.get() != null) {
            activity = activityRef.get();
        }

        return activity;
    }
}
