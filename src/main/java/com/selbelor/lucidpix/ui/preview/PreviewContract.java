/*
 * Declares the contract between the preview screen's presenter and its view. The presenter takes
 * commands such as selecting a position, loading, saving or removing items, sharing, and entering
 * or leaving face adjustment. The view offers display operations for progress, messages, dialogs,
 * premium and ad prompts. Two further view roles let a filter panel and a flow picker each hand
 * out their own root View.
 */
package com.selbelor.lucidpix.ui.preview;

import android.app.Activity;
import android.renderscript.Float2;
import android.view.View;

import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.base.BaseView;
import com.selbelor.lucidpix.ui.base.MvpPresenter;
import com.selbelor.lucidpix.ui.editor.filter.FilterContract;
import com.selbelor.lucidpix.ui.preview.view.simpleflow.SimpleFlowContract;
import com.selbelor.lucidpix.ui.share2gallery.nextsheet.NextSheet;
import com.selbelor.meshgeneratorlib.GLTFAsset;
import com.selbelor.render.filter.Filter;
import com.selbelor.uniform.Uniform;

import java.util.List;

public interface PreviewContract {
    /**
     * Adds access to the panel's View on top of the filter contract's view role.
     */
    public interface FilterPanelView extends FilterContract.FilterView {
        View getFilterView();
    }

    /**
     * A flow picker both receives SimpleFlowContract actions and supplies its own View.
     */
    public interface FlowPickerView extends SimpleFlowContract.ActionListener {
        View getFlowPickerView();
    }

    /**
     * T binds the presenter to a PreviewView subtype through MvpPresenter. G is the payload type
     * of gallery items, so showGalleryItem and removeGalleryItem accept only IGalleryItem of that
     * same G.
     */
    public interface PreviewPresenter<T extends PreviewView, G> extends MvpPresenter<T> {
        void onActivate();

        void selectPosition(final int p0);

        void openShareTarget(final Activity p0, final String p1);

        void applyFocusPoint(final Float2 p0);

        void showGalleryItem(final IGalleryItem<G> p0);

        void loadPhoto(final IPhoto p0);

        void loadPhotoWithAnimation(final IPhoto p0, final boolean p1);

        void applyAdjustment(final RateDialogController p0);

        /**
         * The last argument is a boxed Integer, so callers may pass null, unlike the primitive int
         * taken by selectPosition.
         */
        void save3DAsset(final GLTFAsset p0, final Filter p1, final Integer p2);

        void releaseResources();

        void removeGalleryItem(final IGalleryItem<G> p0);

        void savePhoto(final IPhoto p0);

        void maybeShowRateDialog();

        boolean isPremiumUser();

        boolean isAdShown();

        void refreshShareList();

        boolean isStatusBarOverlapping();

        void enterFaceAdjust();

        void exitFaceAdjust();

        void toggleBottomPanel();
    }

    /**
     * Most display operations come in show and hide pairs, such as showProgress2 with
     * hideProgress2 and showAdLoading with hideAdLoading.
     */
    public interface PreviewView extends BaseView {
        void showProgress2();

        void showPhoto(final IPhoto p0);

        /**
         * The wildcard lets callers pass a list typed to any concrete Uniform subclass without
         * copying it into a new list.
         */
        void showPremiumItems(final List<? extends Uniform<?>> p0);

        void showMessage(final String p0);

        void hideProgress2();

        void setToolbarVisible(final boolean p0);

        void setBottomVisible(final boolean p0);

        void showShareTitle(final String p0);

        void showErrorMessage(final String p0);

        void showToast2(final String p0);

        void showSaveDialog();

        void hideSaveDialog();

        void showFaceAdjust();

        void hidePremium();

        void showUnlockPrompt();

        void hideUnlockPrompt();

        void showAdLoading();

        void hideAdLoading();

        void showRewardBadge();

        void dismissDialog();

        /**
         * The only method here that returns an object to the presenter, giving it a NextSheet
         * through the view.
         */
        NextSheet getNextSheet();

        void showInviteLink(final String p0);
    }
}
