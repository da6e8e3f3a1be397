package com.selbelor.lucidpix.ui.preview;

import android.view.View;

import androidx.lifecycle.Observer;

import logging.core.Logger;

/**
 * Reacts to subscription changes. It does nothing unless the user is now premium. Then it drops
 * the share lists and the next sheet.
 */
final class PreviewActivity$2 implements Observer {
    final PreviewActivity previewActivity;

    PreviewActivity$2(final PreviewActivity previewActivity) {
        this.previewActivity = previewActivity;
    }

    @Override
    public final void onChanged(final Object o) {
        Logger.debug("setupBilling subscriptions onChanged", new Object[0]);
        if (this.previewActivity.isPremiumUser()) {
            this.previewActivity.clearShareAdapters();
            this.previewActivity.dismissNextSheet();
            PreviewActivity.access$11500(this.previewActivity);
            // The premium bottom state is reset only while the subscribe view is visible.
            if (this.previewActivity.mPremiumSubscribeView != null && this.previewActivity.mPremiumSubscribeView.getVisibility() == View.VISIBLE) {
                this.previewActivity.resetPremiumBottomState();
            }
        }
    }
}
