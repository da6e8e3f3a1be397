package com.selbelor.lucidpix.service.promo;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.selbelor.lucidpix.LucidPixApplication;

import logging.core.Logger;

import java.util.Map;

/**
 * The data of a "ch_feature_promo" push message: its title and text, the mode and frame the main
 * screen opens with, and an optional image shown as the notification's large icon.
 */
public final class FeaturePromoMessage {

    public final String title;
    public final String content;
    public final String mode;
    public final String frameName;
    public final String imageUrl;

    public FeaturePromoMessage(Map<String, String> data) {
        title = data.get("title");
        content = data.get("content");
        mode = data.get("mode");
        frameName = data.get("frame_name");
        imageUrl = data.get("image_url");
    }

    /**
     * Loads the image (push messages are handled off the main thread); null without one or when
     * it fails to load.
     */
    public Bitmap getLargeIcon() {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        try {
            return Glide.with(LucidPixApplication.getContext()).asBitmap().load(imageUrl).submit().get();
        } catch (Exception e) {
            Logger.warn(e, "promo image %s", imageUrl);
            return null;
        }
    }
}
