// Stand-in for Play Billing's com.android.billingclient.api.BillingClient (the 2.x/3.0 API, not served here; no
// Play Store to pay through). It answers unpaid: the account owns no purchase unless a test's own call to
// addTestPurchase() adds one, and every purchase flow ends without a purchase (USER_CANCELED, or
// ITEM_ALREADY_OWNED for a SKU the account already owns) through the client's PurchasesUpdatedListener.
// Details queries answer each queried SKU with a plain price. Consume and acknowledge work on the owned
// purchases. As in the real client, listeners are called on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /** The account's owned purchases, by purchase token; only addTestPurchase() puts any here. */
    private static final Map<String, Purchase> ownedPurchases = new LinkedHashMap<>();
    private static final Map<String, String> ownedTypes = new LinkedHashMap<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    // ---- test-only hooks: called from tests, never from the app ----

    /** Adds an owned, not yet acknowledged purchase of sku to the account and returns it. */
    public static Purchase addTestPurchase(String skuType, String sku) {
        String token = "test-token-" + UUID.randomUUID();
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA.test-" + token.substring(token.length() - 12));
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", token);
            json.put("acknowledged", false);
            // No signing key exists here, so the purchase carries no signature.
            Purchase purchase = new Purchase(json.toString(), "");
            synchronized (ownedPurchases) {
                ownedPurchases.put(token, purchase);
                ownedTypes.put(token, skuType);
            }
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops every purchase a test added. */
    public static void clearTestPurchases() {
        synchronized (ownedPurchases) {
            ownedPurchases.clear();
            ownedTypes.clear();
        }
    }

    // ---- connection ----

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup here always succeeds and onBillingServiceDisconnected is never called, unlike the
        // real client, which can report a failed setup or a lost connection.
        ready = true;
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return disconnected();
        }
        return FeatureType.SUBSCRIPTIONS.equals(feature)
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Unknown feature: " + feature);
    }

    // ---- queries ----

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        List<Purchase> purchases = new ArrayList<>();
        synchronized (ownedPurchases) {
            for (Map.Entry<String, Purchase> entry : ownedPurchases.entrySet()) {
                if (ownedTypes.get(entry.getKey()).equals(skuType)) {
                    purchases.add(entry.getValue());
                }
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        if (!ready) {
            post(() -> detailsListener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> detailsList = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                JSONObject json = new JSONObject();
                json.put("productId", sku);
                json.put("type", params.getSkuType());
                // Every queried SKU gets this fixed listing whether or not the product exists,
                // unlike the real client, which answers with each product's configured price and
                // leaves unknown SKUs out.
                json.put("price", "$0.99");
                json.put("price_amount_micros", 990000L);
                json.put("price_currency_code", "USD");
                detailsList.add(new SkuDetails(json.toString()));
            }
        } catch (JSONException e) {
            post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.ERROR, e.getMessage()), null));
            return;
        }
        post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), detailsList));
    }

    // ---- purchase flow ----

    /**
     * Nothing can be paid here: the flow starts (OK) and then ends without a purchase, told to the
     * PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        // The activity argument is not used and no purchase screen is shown, unlike the real
        // client, which opens the Play purchase screen.
        String sku = params.getSku();
        boolean owned = false;
        synchronized (ownedPurchases) {
            for (Purchase purchase : ownedPurchases.values()) {
                owned |= sku.equals(purchase.getSku());
            }
        }
        BillingResult end = owned
                ? result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.")
                : result(BillingResponseCode.USER_CANCELED, "The purchase flow ended without payment.");
        if (listener != null) {
            post(() -> listener.onPurchasesUpdated(end, null));
        }
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        String token = params.getPurchaseToken();
        if (!ready) {
            post(() -> consumeListener.onConsumeResponse(disconnected(), token));
            return;
        }
        boolean removed;
        synchronized (ownedPurchases) {
            removed = ownedPurchases.remove(token) != null;
            ownedTypes.remove(token);
        }
        BillingResult answer = removed
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
        post(() -> consumeListener.onConsumeResponse(answer, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener acknowledgeListener) {
        if (!ready) {
            post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(disconnected()));
            return;
        }
        String token = params.getPurchaseToken();
        BillingResult answer;
        synchronized (ownedPurchases) {
            Purchase purchase = ownedPurchases.get(token);
            if (purchase == null) {
                answer = result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
            } else {
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson());
                    json.put("acknowledged", true);
                    ownedPurchases.put(token, new Purchase(json.toString(), purchase.getSignature()));
                    answer = result(BillingResponseCode.OK, "");
                } catch (JSONException e) {
                    answer = result(BillingResponseCode.ERROR, e.getMessage());
                }
            }
        }
        BillingResult told = answer;
        post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(told));
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This only returns the builder, and build() does not check for it, unlike Play Billing
         * 2.x/3.0, whose build() throws when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }
}
