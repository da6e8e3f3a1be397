package com.selbelor.lucidpix.ui.post2Gallery.post.preview;

import androidx.annotation.Nullable;

import com.selbelor.lucidpix.ui.base.BaseView;
import com.selbelor.lucidpix.ui.base.MvpPresenter;

import java.io.File;

/**
 * The post preview: the pair is made ready to post (watermark, save to the gallery), then posted
 * with the caption.
 */
public interface PostPreviewContract {

    interface PostView extends BaseView {

        void onImageSaved(File file, int pathType);

        void setDepthImagePath(String depthImagePath);

        void setRgbImagePath(String rgbImagePath);

        void onEnableViews(boolean enabled);

        void onImageUpdated(String rgbImagePath, String depthImagePath);

        boolean isUploading();

        boolean isWatermarkAllowed(boolean allowed);

        void showLoading();

        void hideLoading();

        void onSubmitResult(boolean result);

        boolean isNavigationLocked();

        /**
         * Asks the view to post its current pair with its caption and privacy choice.
         */
        void submitPostWithCaption();
    }

    interface PostPresenter<V extends PostView> extends MvpPresenter<V> {

        /**
         * Makes the copies to post, with the watermark drawable drawn on the colour image when one
         * is given, then asks the view to post them.
         */
        void processImages(String rgbImagePath, String depthImagePath, @Nullable Integer watermarkRes,
                           boolean alreadySaved);

        void submitPost(String rgbImagePath, String depthImagePath, String caption, boolean isPublic);

        void setSaveToLocal(boolean saveToLocal);

        void clear();
    }
}
