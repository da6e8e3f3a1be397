package com.selbelor.lucidpix.billingmodule.billing.cache;

import com.google.android.gms.tasks.OnFailureListener;

import logging.core.Logger;

/**
 * A failed write of a purchase record is only logged; the purchase stays cached.
 */
public final class PurchaseCache$1 implements OnFailureListener {
    final PurchaseCache cache;

    public PurchaseCache$1(PurchaseCache cache) {
        this.cache = cache;
    }

    @Override
    public final void onFailure(Exception e) {
        Logger.error(e, "Failed to store the purchase record of user %s", cache.userId);
    }
}
