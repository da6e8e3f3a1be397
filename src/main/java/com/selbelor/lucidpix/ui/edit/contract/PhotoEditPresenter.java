/*
 * Declares what the photo-edit screen asks of its presenter: conversion and depth recovery, mask
 * and group downloads, billing and purchase state, and the progress timing behind
 * ProgressPresenter. Three default methods forward to the abstract ones or to ProgressPresenter.
 */
package com.selbelor.lucidpix.ui.edit.contract;

import android.graphics.Bitmap;

import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.ui.base.progress.ProgressContract;

/**
 * Presenter side of the photo-to-3D screen (the ThreeDPreviewContract presenter). The default
 * methods carry the names the fragment calls.
 */
public interface PhotoEditPresenter<V extends PhotoEditView> extends ProgressContract.ProgressPresenter<V> {

    void setSourceType(int sourceType);

    void convertFace(Bitmap bitmap);

    void savePreviewBitmap(Bitmap bitmap, Mask<?> imageMask);

    void convertBitmapForPreview(Bitmap bitmap, String imageMaskId);

    void recoverDepthThenPreview(String sourcePath);

    void restorePurchases();

    void downloadMask(Mask<?> mask, int position);

    void startGroupMaskDownload(Mask<?> mask, int position);

    int getExpectedDurationMs();

    boolean isSkuPurchased(String sku);

    void loadGroupList();

    boolean isBillingReady();

    boolean isPurchaseRequested();

    void completeElapsedProgress();

    String getSelectedSku();

    void setSelectedSku(String sku);

    default void downloadGroupMask(Mask<?> mask, int position) {
        startGroupMaskDownload(mask, position);
    }

    /**
     * Answers from billing readiness alone; no purchase is checked here.
     */
    default boolean hasAllPremiumContent() {
        return isBillingReady();
    }

    /**
     * Cancelling means stopping the progress through ProgressPresenter's stopProgress.
     */
    default void cancelGeneration() {
        stopProgress();
    }
}
