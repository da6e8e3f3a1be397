/*
 * Lists the calls the photo-edit presenter makes on its view. Each default method forwards to an
 * abstract method or to ProgressView, so an implementer writes the abstract methods and the
 * presenter's calls reach them through the defaults. The pairs are fixed in this interface, so
 * renaming or re-pointing a default changes which view method a presenter call lands on.
 */
package com.selbelor.lucidpix.ui.edit.contract;

import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.model.mask.MaskGroup;
import com.selbelor.lucidpix.ui.base.progress.ProgressContract;

import java.io.File;
import java.util.List;

/**
 * View side of the photo-to-3D screen (the ThreeDPreviewContract view). The fragment writes the
 * abstract names; the default methods carry the names the presenter calls.
 */
public interface PhotoEditView extends ProgressContract.ProgressView {

    void markPendingUpdate();

    void updateGroupMask(int groupIndex, Mask<?> mask);

    void updateGroupItem(int groupIndex, String maskId, int progress);

    void updateGroupItemStatus(int groupIndex, String maskId, boolean status);

    void onConversionFinished(File sourceFile, File depthFile, String groupKey);

    void onPhotoPathReady(String sku);

    void onFacesDetected(List<? extends MaskGroup<?>> groups);

    void setNoFaceVisible(boolean visible);

    void animateProgressTo(int from, int to);

    void refreshGroupMask(int groupIndex, Mask<?> mask);

    void refreshGroupItem(int groupIndex, String maskId, int status);

    void logFrameDownload(int groupIndex, String maskId, boolean status);

    void setProgressDirect(int from, int to);

    void setGroupItemStatus(int groupIndex, String maskId, boolean success);

    void onFrameDownloaded(int groupIndex, String maskId, boolean status);

    boolean isGroupPickerLoading();

    void markGroupsPending();

    void reloadGroups();

    /**
     * Plain progress goes to setProgressDirect and secondary progress to animateProgressTo, both
     * receiving the same two values in order.
     */
    default void onProgressChanged(int progress, int max) {
        setProgressDirect(progress, max);
    }

    default void onSecondaryProgressChanged(int progress, int max) {
        animateProgressTo(progress, max);
    }

    /**
     * Loading is the ProgressView progress display; hideLoading mirrors it.
     */
    default void showLoading() {
        showProgress();
    }

    default void hideLoading() {
        hideProgress();
    }

    default void showErrorMessage(String message) {
        showError(message);
    }

    default void showFaceNotFound(boolean visible) {
        setNoFaceVisible(visible);
    }

    /**
     * The converted picture, its depth file and the group key go on unchanged to
     * onConversionFinished.
     */
    default void showPreview(File sourceFile, File depthFile, String groupKey) {
        onConversionFinished(sourceFile, depthFile, groupKey);
    }

    default void preparePreview() {
        markPendingUpdate();
    }

    /**
     * Conversion over, with or without success: the elapsed-progress ticks stop.
     */
    default void finishConversion() {
        detachProgress();
    }

    /**
     * The purchased sku arrives at onPhotoPathReady.
     */
    default void setPurchasedSku(String sku) {
        onPhotoPathReady(sku);
    }

    default void setMaskGroups(List<? extends MaskGroup<?>> groups) {
        onFacesDetected(groups);
    }

    /**
     * Returns whatever isGroupPickerLoading reports, with no other check.
     */
    default boolean canLoadGroups() {
        return isGroupPickerLoading();
    }

    default void showGroupsUnavailable() {
        markGroupsPending();
    }

    default void prepareGroupList() {
        reloadGroups();
    }

    default void updateMask(int position, Mask<?> mask) {
        refreshGroupMask(position, mask);
    }

    default void setMaskProgress(int position, String maskId, int progress) {
        refreshGroupItem(position, maskId, progress);
    }

    /**
     * Per-mask loading reaches onFrameDownloaded, while per-group loading below reaches
     * logFrameDownload; the downloaded variants go to setGroupItemStatus and
     * updateGroupItemStatus.
     */
    default void setMaskLoading(int position, String maskId, boolean loading) {
        onFrameDownloaded(position, maskId, loading);
    }

    default void setMaskDownloaded(int position, String maskId, boolean success) {
        setGroupItemStatus(position, maskId, success);
    }

    /**
     * Group-mask progress goes to updateGroupItem, whereas setMaskProgress above goes to
     * refreshGroupItem; each passes position on as the group index.
     */
    default void setGroupMaskProgress(int position, String maskId, int progress) {
        updateGroupItem(position, maskId, progress);
    }

    default void setGroupMaskLoading(int position, String maskId, boolean loading) {
        logFrameDownload(position, maskId, loading);
    }

    default void setGroupMaskDownloaded(int position, String maskId, boolean success) {
        updateGroupItemStatus(position, maskId, success);
    }
}
