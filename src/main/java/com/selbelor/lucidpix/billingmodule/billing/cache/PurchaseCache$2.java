/*
 * Success listener for the Firestore write of one purchase record: it logs the record's SKU and
 * then runs the cache's update callback.
 */
package com.selbelor.lucidpix.billingmodule.billing.cache;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.OnSuccessListener;

import logging.core.Logger;

/**
 * Once the purchase record is stored, the cache's update callback runs.
 */
public final class PurchaseCache$2 implements OnSuccessListener<Void> {
    final PurchaseCache cache;
    final Purchase purchase;

    public PurchaseCache$2(PurchaseCache cache, Purchase purchase) {
        this.cache = cache;
        this.purchase = purchase;
    }

    @Override
    public final void onSuccess(Void unused) {
        Logger.info("Stored the purchase record for sku: %s", purchase.getSku());
        // onUpdated is null when the cache was built without a callback; in that case only the log
        // line runs.
        if (cache.onUpdated != null) {
            cache.onUpdated.run();
        }
    }
}
