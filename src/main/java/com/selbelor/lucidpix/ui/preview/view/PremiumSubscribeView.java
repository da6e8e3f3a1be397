package com.selbelor.lucidpix.ui.preview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.selbelor.lucidpix.R;

/**
 * The bottom banner that offers the premium subscription (preview and text editor). Subscribe and
 * close taps go to the listener; a close tap also hides the banner. A banner that is not
 * dismissible has no close button.
 */
public class PremiumSubscribeView extends FrameLayout {

    private final View subscribeBtn;
    private final View closeBtn;
    private SubscribeListener listener;

    public PremiumSubscribeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_premium_subscribe, this);
        subscribeBtn = findViewById(R.id.premium_subscribe_btn);
        closeBtn = findViewById(R.id.premium_subscribe_close_btn);
        subscribeBtn.setOnClickListener(v -> onSubscribeClicked());
        closeBtn.setOnClickListener(v -> onCloseClicked());
    }

    private void onSubscribeClicked() {
        if (listener != null) {
            listener.onSubscribeClick();
        }
    }

    private void onCloseClicked() {
        if (listener != null) {
            listener.onClose();
        }
        hide();
    }

    public void setOnClickListener(SubscribeListener listener) {
        this.listener = listener;
    }

    public void setDismissible(boolean dismissible) {
        closeBtn.setVisibility(dismissible ? VISIBLE : GONE);
    }

    /**
     * Slides the banner up from the bottom; it counts as visible at once.
     */
    public void show() {
        setVisibility(VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, getHeight(), 0.0f);
        animation.setDuration(150);
        animation.setInterpolator(new DecelerateInterpolator());
        startAnimation(animation);
    }

    public void hide() {
        clearAnimation();
        setVisibility(GONE);
    }

    /**
     * Drops the listener; the screen calls this when it is destroyed.
     */
    public void release() {
        clearAnimation();
        listener = null;
    }

    public interface SubscribeListener {
        void onSubscribeClick();

        void onClose();
    }
}
