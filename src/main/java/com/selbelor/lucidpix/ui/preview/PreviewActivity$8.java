package com.selbelor.lucidpix.ui.preview;

import android.view.View;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;

import logging.core.Logger;

import com.selbelor.lucidpix.ads.AdConfig;

import java.util.Set;

final class PreviewActivity$8 implements MoPubRewardedVideoListener {
    final PreviewActivity previewActivity;

    PreviewActivity$8(final PreviewActivity previewActivity) {
        this.previewActivity = previewActivity;
    }

    /**
     * Does nothing unless the subscribe view is present and visible.
     */
    private void showPremiumAfterAd() {
        if (this.previewActivity.mPremiumSubscribeView == null || this.previewActivity.mPremiumSubscribeView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (this.previewActivity.pendingAdAction == 5) {
            this.previewActivity.hideAdLoading();
        }
        PreviewActivity.access$13400(this.previewActivity);
        this.previewActivity.resetPremiumBottomState();
        PreviewActivity.access$13500(this.previewActivity);
    }

    @Override
    public void onRewardedVideoClicked(final String s) {
        Logger.debug("onRewardedVideoClicked: %s", s);
        PreviewActivity.access$17500("ad_clicked");
    }

    @Override
    public void onRewardedVideoClosed(final String s) {
        Logger.debug("onRewardedVideoClosed: %s", s);
        PreviewActivity.access$17500("ad_video_end");
    }

    @Override
    public void onRewardedVideoCompleted(final Set<String> set, final MoPubReward moPubReward) {
        Logger.debug("onRewardedVideoCompleted: %d, %s: %d, %b", new Object[] { set.size(), moPubReward.getLabel(), moPubReward.getAmount(), moPubReward.isSuccessful() });
        // Both calls run before the success check, so they happen even when the reward failed.
        PreviewActivity.access$12700(this.previewActivity);
        PreviewActivity.access$12600(this.previewActivity);
        if (!moPubReward.isSuccessful()) {
            Logger.error(new Exception("onRewardedVideoCompleted not successful"));
            return;
        }
        // The set holds no duplicates, so at most one entry can match the ad unit id. The unlock
        // therefore runs at most once per completion.
        for (final String s : set) {
            if (s.equals(AdConfig.getAdUnitId(2))) {
                this.previewActivity.clearUnlockItem();
                PreviewActivity.access$17500("ad_video_complete");
                // View changes are posted with runOnUiThread so they run on the main thread,
                // whatever thread delivers this callback.
                this.previewActivity.runOnUiThread(() -> this.showPremiumAfterAd());
            }
        }
    }

    @Override
    public void onRewardedVideoLoadFailure(final String s, final MoPubErrorCode moPubErrorCode) {
        Logger.debug("onRewardedVideoLoadFailure: %s %s", s, moPubErrorCode.toString());
        PreviewActivity.access$15400("ad_failed", moPubErrorCode.toString());
        // Load failure, playback error and completion all end with the same access$12600 call.
        PreviewActivity.access$12600(this.previewActivity);
    }

    @Override
    public void onRewardedVideoLoadSuccess(final String s) {
        Logger.debug("onRewardedVideoLoadSuccess: %s", s);
        PreviewActivity.access$17500("ad_loaded");
    }

    @Override
    public void onRewardedVideoPlaybackError(final String s, final MoPubErrorCode moPubErrorCode) {
        Logger.debug("onRewardedVideoPlaybackError: %s %s", s, moPubErrorCode.toString());
        PreviewActivity.access$15400("ad_video_error", moPubErrorCode.toString());
        PreviewActivity.access$12600(this.previewActivity);
    }

    @Override
    public void onRewardedVideoStarted(final String s) {
        Logger.debug("onRewardedVideoStarted: %s", s);
        PreviewActivity.access$17500("ad_video_start");
    }
}
