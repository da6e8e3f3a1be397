package com.selbelor.lucidpix.ui.preview;

import com.selbelor.lucidpix.ui.preview.view.FaceAdjustView;

final class PreviewActivity$4 implements FaceAdjustView.Listener {
    final PreviewActivity previewActivity;
    /**
     * Set by a real strength change and cleared on confirm. It makes confirm reset the photo save
     * status only when the strength differs.
     */
    private boolean strengthChanged;

    PreviewActivity$4(final PreviewActivity previewActivity) {
        this.previewActivity = previewActivity;
    }

    // Maps the strength (0..100) to a step from 1 to 5.
    private int getFaceStrengthStep() {
        if (this.previewActivity.viewerPadding <= 0) {
            return 1;
        }
        if (this.previewActivity.viewerPadding >= 100) {
            return 5;
        }
        // Ceiling of viewerPadding / 20. For example, 35 gives 1 + 1 = 2, 40 gives 2 + 0 = 2, and
        // 41 gives 3.
        return this.previewActivity.viewerPadding / 20 + ((this.previewActivity.viewerPadding % 20 == 0) ? 0 : 1);
    }

    private void hideBottomSheet() {
        if (this.previewActivity.sceneView == null) {
            return;
        }
        this.previewActivity.sceneView.dismiss();
    }

    @Override
    public final void onFaceAdjustCancelled() {
        PreviewActivity.access$11900(this.previewActivity);
        this.hideBottomSheet();
    }

    @Override
    public final void onFaceAdjustConfirmed() {
        if (this.strengthChanged) {
            this.strengthChanged = false;
            this.previewActivity.resetPhotoSaveStatus();
        }
        PreviewActivity.access$11900(this.previewActivity);
        this.hideBottomSheet();
        // Both analytics events carry the same step, worked out from the strength confirmed at
        // this point.
        PreviewActivity.access$15200(this.previewActivity, "threeD_face_edit_done", "extra", String.valueOf(this.getFaceStrengthStep()));
        PreviewActivity.access$15200(this.previewActivity, "threeD_face_strength", "extra", String.valueOf(this.getFaceStrengthStep()));
    }

    @Override
    public final void onFaceStrengthChanged(final int viewerPadding) {
        // Repeating the current value changes nothing, so it cannot mark the photo as unsaved.
        if (this.previewActivity.viewerPadding == viewerPadding) {
            return;
        }
        this.strengthChanged = true;
        this.previewActivity.viewerPadding = viewerPadding;
    }

    @Override
    public final void onFaceStrengthPreview(final int n) {
        // Preview only. viewerPadding and strengthChanged are left untouched.
        PreviewActivity.access$17000(this.previewActivity, n);
    }
}
