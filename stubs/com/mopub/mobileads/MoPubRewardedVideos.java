// Stand-in for the MoPub SDK (com.mopub:mopub-sdk), which is not served: rewarded-video loading. No ad fills here, so
// every load ends in the listener's onRewardedVideoLoadFailure with NO_FILL and no video is ever ready to show.
package com.mopub.mobileads;

public final class MoPubRewardedVideos {
    private static MoPubRewardedVideoListener listener;

    private MoPubRewardedVideos() {
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static void loadRewardedVideo(String adUnitId) {
        if (listener != null) {
            listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
        }
    }
}
