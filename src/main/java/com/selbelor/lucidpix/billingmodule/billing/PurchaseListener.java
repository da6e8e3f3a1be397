package com.selbelor.lucidpix.billingmodule.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

/**
 * PurchaseListener used by BillingManager, to notify billing or purchase status
 */
public interface PurchaseListener {
    /**
     * Called only after a new connection succeeds, not when the client was already ready.
     */
    void onBillingConnected();
    /**
     * consumption result of a purchase
     * @param purchaseToken token of the consumed purchase
     * @param resultCode billing response code
     */
    void onConsumeResult(String purchaseToken, int resultCode);
    /**
     * @param status update purchase status
     */
    void onPurchaseFinished(boolean status);

    /**
     * @param manual true when the purchase was found by a purchase query
     */
    void onPurchaseSuccess(Purchase purchase, boolean manual, SkuDetails skuDetails);

    /**
     * Fired through BillingManager.notifyBillingRetry(), the callback given to PurchaseCache.
     */
    void onRetry();
}
