// Stand-in for the MoPub SDK (com.mopub:mopub-sdk), which is not served: the reward a completed rewarded video grants.
// No ad fills here, so no video completes and no reward is ever made.
package com.mopub.common;

public final class MoPubReward {
    private final boolean successful;
    private final String label;
    private final int amount;

    private MoPubReward(boolean successful, String label, int amount) {
        this.successful = successful;
        this.label = label;
        this.amount = amount;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getLabel() {
        return label;
    }

    public int getAmount() {
        return amount;
    }
}
