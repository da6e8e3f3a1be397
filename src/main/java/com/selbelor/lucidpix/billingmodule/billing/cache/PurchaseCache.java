package com.selbelor.lucidpix.billingmodule.billing.cache;

import com.android.billingclient.api.Purchase;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The verified purchases, keyed by SKU. BillingManager puts a purchase here only after the server
 * verified it, and writes its record to Firestore under purchases/{userId}/history/{sku}.
 */
public class PurchaseCache {

    /**
     * verified purchases by SKU
     */
    public final Map<String, Purchase> purchaseMap = new HashMap<>();

    /**
     * holds the purchase history records
     */
    public final FirebaseFirestore firestore;

    /**
     * uid of the signed-in user, kept current through an auth state listener
     */
    public volatile String userId;

    /**
     * told when a purchase record was stored, so the listeners can apply the cached purchases again
     */
    final Runnable onUpdated;

    public PurchaseCache(Runnable onUpdated) {
        this.onUpdated = onUpdated;
        this.firestore = FirebaseFirestore.getInstance();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        userId = user != null ? user.getUid() : null;
        auth.addAuthStateListener(firebaseAuth -> {
            FirebaseUser current = firebaseAuth.getCurrentUser();
            if (current != null) {
                userId = current.getUid();
            }
        });
    }

    public List<Purchase> getPurchases() {
        return new ArrayList<>(purchaseMap.values());
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public void removePurchase(String sku) {
        purchaseMap.remove(sku);
    }

    /**
     * A consumed purchase is no longer owned: the entry holding its token is dropped.
     */
    public void onConsumed(String token) {
        Iterator<Map.Entry<String, Purchase>> iterator = purchaseMap.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().getPurchaseToken().equals(token)) {
                iterator.remove();
            }
        }
    }
}
