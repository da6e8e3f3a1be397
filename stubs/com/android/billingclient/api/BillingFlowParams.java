// Stand-in for Play Billing's com.android.billingclient.api.BillingFlowParams (not served here): the product
// to buy and, for a subscription upgrade, the SKU and token of the one it replaces.
package com.android.billingclient.api;

public final class BillingFlowParams {

    private final SkuDetails skuDetails;
    private final String oldSku;
    private final String oldSkuPurchaseToken;

    private BillingFlowParams(SkuDetails skuDetails, String oldSku, String oldSkuPurchaseToken) {
        this.skuDetails = skuDetails;
        this.oldSku = oldSku;
        this.oldSkuPurchaseToken = oldSkuPurchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return skuDetails.getSku();
    }

    public String getSkuType() {
        return skuDetails.getType();
    }

    public String getOldSku() {
        return oldSku;
    }

    public String getOldSkuPurchaseToken() {
        return oldSkuPurchaseToken;
    }

    public static class Builder {
        private SkuDetails skuDetails;
        private String oldSku;
        private String oldSkuPurchaseToken;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(String oldSku, String purchaseToken) {
            this.oldSku = oldSku;
            this.oldSkuPurchaseToken = purchaseToken;
            return this;
        }

        public BillingFlowParams build() {
            if (skuDetails == null) {
                throw new IllegalArgumentException("SkuDetails must be set");
            }
            return new BillingFlowParams(skuDetails, oldSku, oldSkuPurchaseToken);
        }
    }
}
