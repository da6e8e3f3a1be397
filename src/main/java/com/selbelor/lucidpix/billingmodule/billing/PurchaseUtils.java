/*
 * Static lookup helpers: a purchase-state check on a ProductInfo, and searches for a Purchase by
 * SKU or a ProductInfo by token in lists.
 */
package com.selbelor.lucidpix.billingmodule.billing;

import com.android.billingclient.api.Purchase;
import com.selbelor.lucidpix.billingmodule.data.ProductInfo;

import java.util.List;

public final class PurchaseUtils {
    public static boolean isPurchasedProduct(ProductInfo productInfo) {
        // A null purchased flag counts as not purchased, and a consumed product never counts.
        return productInfo != null && productInfo.purchased != null && productInfo.purchased && !productInfo.consumed;
    }

    /**
     * Returns the first match; a null list gives null, while sku must be non-null because
     * sku.equals is called.
     */
    public static Purchase findPurchaseBySku(List<Purchase> purchases, String sku) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (sku.equals(purchase.getSku())) {
                    return purchase;
                }
            }
        }

        return null;
    }

    public static boolean containsPurchase(List<Purchase> purchases, String sku) {
        return findPurchaseBySku(purchases, sku) != null;
    }

    /**
     * Returns the first product whose token equals the given one; token must be non-null.
     */
    public static ProductInfo findProductByToken(List<ProductInfo> productInfoList, String token) {
        if (productInfoList != null) {
            for (ProductInfo productInfo : productInfoList) {
                if (token.equals(productInfo.token)) {
                    return productInfo;
                }
            }
        }

        return null;
    }

    public static boolean containsProduct(List<ProductInfo> productInfoList, String token) {
        return findProductByToken(productInfoList, token) != null;
    }
}
