package com.selbelor.lucidpix.ui.main;

import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.ui.base.progress.ProgressContract;

import java.io.File;

/**
 * The camera shot screen and its presenter: a captured picture, with or without a frame, becomes a
 * colour file and a depth file that the view shows.
 */
public interface CameraShotContract {

    interface View extends ProgressContract.ProgressView {

        /**
         * The colour picture and its depth map of a finished capture.
         */
        void showPictures(File picture, File depth);

        /**
         * The latest saved photo; null when there is none.
         */
        void showPhotoPath(String path);

        /**
         * A purchased SKU; an empty string means none.
         */
        void setPurchasedSku(String sku);

        void hideLoading();

        void resetDepthSource();

        /**
         * Remote config values were updated.
         */
        void refreshConfig();
    }

    interface Presenter<V extends View> extends ProgressContract.ProgressPresenter<V> {

        void loadPhoto();

        void setSourceType(int sourceType);

        /**
         * A null mask takes the depth from the depth repository; a frame merges the picture with the
         * frame's image and depth.
         */
        void onPictureTaken(com.wonderkiln.camerakit.CameraKitImage cameraKitImage, Mask<?> mask);

        boolean isBillingReady();

        boolean isSkuAvailable(String sku);

        int getExpectedDurationMs();

        void loadPurchases();

        /**
         * True when a purchase finished while no view was attached.
         */
        boolean completeElapsedProgress();

        void clearPendingUpdate();
    }
}
