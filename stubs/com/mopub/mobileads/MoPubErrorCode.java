// Stand-in for the MoPub SDK (com.mopub:mopub-sdk), which is not served. No ad ever fills here, so the one error an
// ad request ends with is NO_FILL.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL("No ads found.", 10000);

    private final String message;
    private final int intCode;

    MoPubErrorCode(String message, int intCode) {
        this.message = message;
        this.intCode = intCode;
    }

    public int getIntCode() {
        return intCode;
    }

    @Override
    public String toString() {
        return message;
    }
}
