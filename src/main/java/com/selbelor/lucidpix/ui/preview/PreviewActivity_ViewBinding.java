/*
 * Looks up each view the preview screen needs inside a given root view and stores it directly into
 * the matching field of a PreviewActivity, then sets those fields back to null on unbind. The
 * constructor must run with the inflated root before the activity reads any of these fields.
 * unbind can succeed only once per binding, because it clears the stored target and a second call
 * finds none and throws. That target reference is the only state the class keeps, and whether it
 * is null tells whether the binding is still live.
 */
package com.selbelor.lucidpix.ui.preview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.button.MaterialButton;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.preview.view.ConstraintMarkLayout;
import com.selbelor.lucidpix.ui.preview.view.FaceAdjustView;
import com.selbelor.lucidpix.ui.preview.view.GalleryItemDetailView;
import com.selbelor.lucidpix.ui.preview.view.PremiumSubscribeView;
import com.selbelor.lucidpix.ui.preview.view.ShareVideoView;

/**
 * Implementing Unbinder lets the owner release all of these view references with a single unbind
 * call.
 */
public class PreviewActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind, and unbind uses its null value to detect a repeated
     * call.
     */
    private PreviewActivity target;

    /**
     * Utils.findRequiredView and findRequiredViewAsType throw IllegalStateException when the id is
     * missing from the tree under view. The typed form also throws when the found view is not an
     * instance of the given class. The quoted field description goes into that message. A layout
     * lacking any of these ids therefore fails here, before the activity can use a partly filled
     * set of fields.
     */
    public PreviewActivity_ViewBinding(final PreviewActivity target, final View view) {
        this.target = target;
        target.mPreviewRoot = Utils.findRequiredViewAsType(view, R.id.preview_root, "field 'mPreviewRoot'", ConstraintLayout.class);
        target.mToolbar = Utils.findRequiredViewAsType(view, R.id.tool_bar, "field 'mToolbar'", Toolbar.class);
        target.mContentLayout = Utils.findRequiredViewAsType(view, R.id.preview_content, "field 'mContentLayout'", ConstraintMarkLayout.class);
        // Untyped lookups like this one only require the id to exist, and any View subclass is
        // accepted.
        target.mPreviewBottomLayout = Utils.findRequiredView(view, R.id.preview_bottom_layout, "field 'mPreviewBottomLayout'");
        target.mPreviewBottomInnerImFlow = Utils.findRequiredViewAsType(view, R.id.preview_bottom_inner_im_flow, "field 'mPreviewBottomInnerImFlow'", ViewGroup.class);
        target.mShareIMPicker = Utils.findRequiredViewAsType(view, R.id.instant_messenger_picker, "field 'mShareIMPicker'", RecyclerView.class);
        target.mTitleLine = Utils.findRequiredView(view, R.id.title_divider, "field 'mTitleLine'");
        target.mTitleText = Utils.findRequiredView(view, R.id.title_divider_text, "field 'mTitleText'");
        target.mTooMuchGroup = Utils.findRequiredViewAsType(view, R.id.group_more, "field 'mTooMuchGroup'", Group.class);
        target.mMoreBg = Utils.findRequiredView(view, R.id.group_more_bg, "field 'mMoreBg'");
        target.mShareIMPickerMore = Utils.findRequiredViewAsType(view, R.id.instant_messenger_picker_more, "field 'mShareIMPickerMore'", RecyclerView.class);
        target.mCloseTooMuch = Utils.findRequiredView(view, R.id.bottom_arrow_back, "field 'mCloseTooMuch'");
        target.mPreviewBottomInnerSimpleFlow = Utils.findRequiredViewAsType(view, R.id.preview_bottom_inner_simple_flow, "field 'mPreviewBottomInnerSimpleFlow'", ViewGroup.class);
        target.mSimpleFlowPicker = Utils.findRequiredViewAsType(view, R.id.simple_flow_picker, "field 'mSimpleFlowPicker'", RecyclerView.class);
        // The custom views must be the named class or a subclass of it in the layout, or the typed
        // lookup's cast check fails.
        target.mSaveVideoLayout = Utils.findRequiredViewAsType(view, R.id.savevideo_bottom_layout, "field 'mSaveVideoLayout'", ShareVideoView.class);
        target.mPremiumSubscribeView = Utils.findRequiredViewAsType(view, R.id.premium_subscribe_bottom_layout, "field 'mPremiumSubscribeView'", PremiumSubscribeView.class);
        target.mPremiumBottomView = Utils.findRequiredViewAsType(view, R.id.premium_bottom_layout, "field 'mPremiumBottomView'", ConstraintLayout.class);
        target.mUnlockPremiumBtn = Utils.findRequiredViewAsType(view, R.id.unlock_premium_btn, "field 'mUnlockPremiumBtn'", Button.class);
        target.mGalleryPostDetailView = Utils.findRequiredViewAsType(view, R.id.gallery_post_detail_layout, "field 'mGalleryPostDetailView'", GalleryItemDetailView.class);
        target.mFaceAdjustView = Utils.findRequiredViewAsType(view, R.id.face_adjust_view, "field 'mFaceAdjustView'", FaceAdjustView.class);
        target.mNarrow = Utils.findRequiredViewAsType(view, R.id.icon_escape_enlarge, "field 'mNarrow'", ImageView.class);
        target.mFollowBtn = Utils.findRequiredViewAsType(view, R.id.follow_button, "field 'mFollowBtn'", MaterialButton.class);
    }

    @Override
    public void unbind() {
        // The field is read into a local so it can be cleared while the local still reaches the
        // activity's fields.
        final PreviewActivity target = this.target;
        if (target == null) {
            // Reached on any unbind after the first, since the target was nulled on the earlier
            // call.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        // This list must match the constructor's assignments. A field bound there but not cleared
        // here keeps a view reference after unbind.
        target.mPreviewRoot = null;
        target.mToolbar = null;
        target.mContentLayout = null;
        target.mPreviewBottomLayout = null;
        target.mPreviewBottomInnerImFlow = null;
        target.mShareIMPicker = null;
        target.mTitleLine = null;
        target.mTitleText = null;
        target.mTooMuchGroup = null;
        target.mMoreBg = null;
        target.mShareIMPickerMore = null;
        target.mCloseTooMuch = null;
        target.mPreviewBottomInnerSimpleFlow = null;
        target.mSimpleFlowPicker = null;
        target.mSaveVideoLayout = null;
        target.mPremiumSubscribeView = null;
        target.mPremiumBottomView = null;
        target.mUnlockPremiumBtn = null;
        target.mGalleryPostDetailView = null;
        target.mFaceAdjustView = null;
        target.mNarrow = null;
        target.mFollowBtn = null;
    }
}
