package com.selbelor.lucidpix.ui.preview;

import android.util.Size;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import logging.core.Logger;

import com.selbelor.util.DensityUtils;
import com.selbelor.util.ScreenUtils;
import com.selbelor.lucidpix.R;

/**
 * Runs after a layout pass, once the root and toolbar heights are known. It sizes the content area
 * and decides whether the bottom panels must collapse.
 */
final class PreviewActivity$12 implements ViewTreeObserver.OnGlobalLayoutListener {
    final PreviewActivity previewActivity;

    PreviewActivity$12(final PreviewActivity previewActivity) {
        this.previewActivity = previewActivity;
    }

    @Override
    public final void onGlobalLayout() {
        // Layout can finish after the screen has stopped being active or its views were unbound.
        // The listener stays registered in that case.
        if (!this.previewActivity.isActive()) return;
        if (this.previewActivity.mPreviewRoot == null) {
            return;
        }
        // Removed before any work, so later layout passes do not run this again. That includes the
        // pass triggered by setLayoutParams below.
        this.previewActivity.mPreviewRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        PreviewActivity.access$18400(this.previewActivity);
        final int screenWidth = ScreenUtils.getScreenWidth(this.previewActivity.getContext());
        Logger.debug("changeViewerConstraint screenHeight = %d", new Object[] { this.previewActivity.mPreviewRoot.getHeight() });
        final int dimensionPixelOffset = this.previewActivity.getResources().getDimensionPixelOffset(R.dimen.min_height_of_bottom_editor);
        Logger.debug("changeViewerConstraint minBottomLayoutHeight = %d", new Object[] { dimensionPixelOffset });
        final boolean isStatusOverlap = PreviewActivity.access$18500(this.previewActivity);
        Logger.debug("changeViewerConstraint isStatusOverlap = %b", new Object[] { isStatusOverlap });
        final int statusBarHeight = DensityUtils.dpToPx(25.0f, this.previewActivity.getContext());
        // Height left for the image. Example: root 2000, toolbar 150, bottom minimum 400, overlap
        // with 25dp at density 2.625 (about 66px) gives 2000 - 66 - 150 - 400 = 1384.
        final int maxHeight = this.previewActivity.mPreviewRoot.getHeight() - (isStatusOverlap ? statusBarHeight : 0) - this.previewActivity.mToolbar.getHeight() - dimensionPixelOffset;
        final Size imageSize = PreviewActivity.access$18600(this.previewActivity);
        // Full screen width at the image's aspect ratio. A 1080-wide screen and a 1000x1500 image
        // give round(1080 * 1.5) = 1620.
        final int round = Math.round(screenWidth * (imageSize.getHeight() / (float)imageSize.getWidth()));
        final ViewGroup.LayoutParams layoutParams = this.previewActivity.mContentLayout.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = round;
        this.previewActivity.mContentLayout.setLayoutParams(layoutParams);
        Logger.debug("(%dx%d) Image: (%dx%d), minBH: %d, rootH: %d, statusH: %d, toolbarH: %d, maxH: %d", new Object[] { screenWidth, round, imageSize.getWidth(), imageSize.getHeight(), dimensionPixelOffset, this.previewActivity.mPreviewRoot.getHeight(), statusBarHeight, this.previewActivity.mToolbar.getHeight(), maxHeight });
        final PreviewActivity previewActivity = this.previewActivity;
        boolean isLayoutByXmlOnly = true;
        // With the example numbers, 1620 > 1384, so the XML layout cannot hold the image and the
        // sibling panels are collapsed instead.
        if (round > maxHeight) {
            isLayoutByXmlOnly = false;
        }
        previewActivity.isLayoutByXmlOnly = isLayoutByXmlOnly;
        Logger.debug("changeViewerConstraint ==============", new Object[0]);
        if (this.previewActivity.isLayoutByXmlOnly) {
            Logger.debug("changeViewerConstraint content fit default xml.Height, No sibling collapse;", new Object[0]);
            this.previewActivity.keepDonutAxisY();
        }
        else {
            PreviewActivity.access$14600(this.previewActivity, dimensionPixelOffset);
            PreviewActivity.access$14700(this.previewActivity, round, maxHeight, this.previewActivity.mToolbar.getHeight());
        }
    }
}
