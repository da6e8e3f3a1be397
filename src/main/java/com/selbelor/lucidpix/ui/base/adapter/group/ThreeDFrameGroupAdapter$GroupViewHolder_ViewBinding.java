/*
 * Wires the group row holder's fourteen view fields to their views for ButterKnife: the
 * constructor looks each id up in the inflated row and assigns it, and unbind nulls every field so
 * the holder no longer keeps the views. unbind works only once; the target reference is dropped
 * first, so a second call throws instead of running again.
 */
package com.selbelor.lucidpix.ui.base.adapter.group;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.selbelor.lucidpix.R;

public class ThreeDFrameGroupAdapter$GroupViewHolder_ViewBinding implements Unbinder {
   private ThreeDFrameGroupAdapter.GroupViewHolder target;

   public ThreeDFrameGroupAdapter$GroupViewHolder_ViewBinding(ThreeDFrameGroupAdapter.GroupViewHolder target, View source) {
      // Each lookup is required: a missing id or a view of the wrong class throws during
      // construction, and the quoted text names the field in that error.
      this.target = target;
      target.mItemRoot = Utils.findRequiredViewAsType(source, R.id.item_container, "field 'mItemRoot'", ConstraintLayout.class);
      target.mLayoutItem = Utils.findRequiredViewAsType(source, R.id.mask_layout, "field 'mLayoutItem'", ConstraintLayout.class);
      target.mImgVwMask = Utils.findRequiredViewAsType(source, R.id.item_mask, "field 'mImgVwMask'", ImageView.class);
      // mDownloadBg, itemCover and itemLockTimeLayout are plain View fields, so they use the
      // untyped lookup with no class check.
      target.mDownloadBg = Utils.findRequiredView(source, R.id.item_download_background, "field 'mDownloadBg'");
      target.mDownloadView = Utils.findRequiredViewAsType(source, R.id.item_download, "field 'mDownloadView'", ImageView.class);
      target.mDownloadProgress = Utils.findRequiredViewAsType(source, R.id.item_download_progress, "field 'mDownloadProgress'", DonutProgress.class);
      target.mVwItemBadge = Utils.findRequiredViewAsType(source, R.id.item_badge, "field 'mVwItemBadge'", ImageView.class);
      target.mHintContainer = Utils.findRequiredViewAsType(source, R.id.mask_layout_shadow, "field 'mHintContainer'", ConstraintLayout.class);
      target.mTxtVwMaskName = Utils.findRequiredViewAsType(source, R.id.mask_name, "field 'mTxtVwMaskName'", TextView.class);
      target.itemCover = Utils.findRequiredView(source, R.id.item_cover, "field 'itemCover'");
      target.itemLockTimeLayout = Utils.findRequiredView(source, R.id.lock_date_layout, "field 'itemLockTimeLayout'");
      target.itemLockMonth = Utils.findRequiredViewAsType(source, R.id.lock_month, "field 'itemLockMonth'", TextView.class);
      target.itemLockDate = Utils.findRequiredViewAsType(source, R.id.lock_date, "field 'itemLockDate'", TextView.class);
      target.itemFeature = Utils.findRequiredViewAsType(source, R.id.text_pill, "field 'itemFeature'", TextView.class);
   }

   @Override
   public void unbind() {
      ThreeDFrameGroupAdapter.GroupViewHolder target = this.target;
      if (target == null) {
         throw new IllegalStateException("Bindings already cleared.");
      } else {
         // The target is dropped before the fields are nulled, which makes the null check above
         // reject any later call.
         this.target = null;
         target.mItemRoot = null;
         target.mLayoutItem = null;
         target.mImgVwMask = null;
         target.mDownloadBg = null;
         target.mDownloadView = null;
         target.mDownloadProgress = null;
         target.mVwItemBadge = null;
         target.mHintContainer = null;
         target.mTxtVwMaskName = null;
         target.itemCover = null;
         target.itemLockTimeLayout = null;
         target.itemLockMonth = null;
         target.itemLockDate = null;
         target.itemFeature = null;
      }
   }
}
