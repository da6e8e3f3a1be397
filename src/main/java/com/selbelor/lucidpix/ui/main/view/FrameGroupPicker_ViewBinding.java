/*
 * Sets the four FrameGroupPicker fields to views found by id under a source view, and nulls them
 * again on unbind. The one-argument constructor uses the picker itself as the source, so its views
 * must already be inflated into it.
 */
package com.selbelor.lucidpix.ui.main.view;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selbelor.lucidpix.R;

/**
 * Fills the picker's bound fields from the views it inflated into itself.
 */
public class FrameGroupPicker_ViewBinding implements Unbinder {
  private FrameGroupPicker target;

  public FrameGroupPicker_ViewBinding(FrameGroupPicker target) {
    this(target, target);
  }

  public FrameGroupPicker_ViewBinding(FrameGroupPicker target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when an id is absent or its view has another type; the quoted
    // field name goes into that error message.
    target.mMaskReturn = Utils.findRequiredViewAsType(source, R.id.mask_return, "field 'mMaskReturn'", AppCompatImageButton.class);
    target.mMaskList = Utils.findRequiredViewAsType(source, R.id.mask_list_group, "field 'mMaskList'", ConstraintLayout.class);
    target.mRecyclerViewMask = Utils.findRequiredViewAsType(source, R.id.recycler_view_mask, "field 'mRecyclerViewMask'", RecyclerView.class);
    target.mRecyclerViewGroup = Utils.findRequiredViewAsType(source, R.id.recycler_view_group, "field 'mRecyclerViewGroup'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    FrameGroupPicker target = this.target;
    // target is nulled on the first unbind, so a second call throws; after unbind the picker's
    // four fields are null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMaskReturn = null;
    target.mMaskList = null;
    target.mRecyclerViewMask = null;
    target.mRecyclerViewGroup = null;
  }
}
