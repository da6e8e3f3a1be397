// Stand-in for the MoPub SDK (com.mopub:mopub-sdk), which is not served: the banner view. It asks no ad server; every
// loadAd ends, on the main thread, in the listener's onBannerFailed with NO_FILL, and the view stays empty.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

    public enum MoPubAdSize {
        HEIGHT_50
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BannerAdListener bannerAdListener;
    private boolean destroyed;

    public MoPubView(Context context) {
        super(context);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(MoPubAdSize adSize) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.bannerAdListener = listener;
    }

    public void loadAd(MoPubAdSize adSize) {
        if (destroyed) {
            return;
        }
        mainHandler.post(() -> {
            BannerAdListener listener = bannerAdListener;
            if (!destroyed && listener != null) {
                listener.onBannerFailed(this, MoPubErrorCode.NO_FILL);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        bannerAdListener = null;
        mainHandler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
