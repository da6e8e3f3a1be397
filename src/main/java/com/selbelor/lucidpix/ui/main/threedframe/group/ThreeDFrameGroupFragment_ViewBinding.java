/*
 * Assigns the fragment's four bound view fields from the inflated root and clears them again. The
 * constructor looks up each id and fails with the given field description if the id is missing or
 * has the wrong type. unbind nulls the same fields and drops the target.
 */
package com.selbelor.lucidpix.ui.main.threedframe.group;

import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.main.view.FrameGroupPicker;

public class ThreeDFrameGroupFragment_ViewBinding implements Unbinder {
  private ThreeDFrameGroupFragment target;

  public ThreeDFrameGroupFragment_ViewBinding(ThreeDFrameGroupFragment target, View source) {
    this.target = target;

    target.mRootContainer = Utils.findRequiredViewAsType(source, R.id.fragment_container, "field 'mRootContainer'", ConstraintLayout.class);
    target.mImgVw_ApplyTemplate = Utils.findRequiredViewAsType(source, R.id.iv_apply_template, "field 'mImgVw_ApplyTemplate'", ImageView.class);
    target.mMaskCoverBottom = Utils.findRequiredView(source, R.id.mask_cover_bottom, "field 'mMaskCoverBottom'");
    target.mGroupPicker = Utils.findRequiredViewAsType(source, R.id.frame_group_picker, "field 'mGroupPicker'", FrameGroupPicker.class);
  }

  @Override
  public void unbind() {
    ThreeDFrameGroupFragment target = this.target;
    // target is nulled on the first unbind, so a second call throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootContainer = null;
    target.mImgVw_ApplyTemplate = null;
    target.mMaskCoverBottom = null;
    target.mGroupPicker = null;
  }
}
