/*
 * Binds and unbinds the divider holder's single ButterKnife view field: construction looks up
 * mask_container in source and assigns it, failing if it is absent or not a ConstraintLayout, and
 * unbind clears it once.
 */
package com.selbelor.lucidpix.ui.base.adapter.group;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selbelor.lucidpix.R;

public class ThreeDFrameGroupAdapter$DivViewHolder_ViewBinding implements Unbinder {
   private ThreeDFrameGroupAdapter.DivViewHolder target;

   public ThreeDFrameGroupAdapter$DivViewHolder_ViewBinding(ThreeDFrameGroupAdapter.DivViewHolder target, View source) {
      this.target = target;
      target.mLayoutItem = Utils.findRequiredViewAsType(source, R.id.mask_container, "field 'mLayoutItem'", ConstraintLayout.class);
   }

   @Override
   public void unbind() {
      ThreeDFrameGroupAdapter.DivViewHolder target = this.target;
      // A second unbind throws, since the first one nulled the target.
      if (target == null) {
         throw new IllegalStateException("Bindings already cleared.");
      } else {
         this.target = null;
         target.mLayoutItem = null;
      }
   }
}
