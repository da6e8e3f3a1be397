/*
 * Connects a BaseMaskViewHolder to its layout. The constructor looks up each view id under the
 * source view, checks the view's type and stores it in the matching holder field, and unbind nulls
 * those same fields. A binding serves one holder, and unbind may run once; a second call throws
 * because the target is already cleared.
 */
package com.selbelor.lucidpix.ui.base.adapter.group;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.selbelor.lucidpix.R;

public class BaseMaskViewHolder_ViewBinding implements Unbinder {
  /**
   * The holder being bound; unbind sets this to null, which is how a repeated unbind is detected.
   */
  private BaseMaskViewHolder target;

  public BaseMaskViewHolder_ViewBinding(BaseMaskViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type; the quoted field name
    // goes into that error message.
    target.mItemRoot = Utils.findRequiredViewAsType(source, R.id.item_container, "field 'mItemRoot'", ConstraintLayout.class);
    target.mLayoutItem = Utils.findRequiredViewAsType(source, R.id.mask_layout, "field 'mLayoutItem'", ConstraintLayout.class);
    target.mImgVwMask = Utils.findRequiredViewAsType(source, R.id.item_mask, "field 'mImgVwMask'", ImageView.class);
    // Fields typed as plain View need no cast, so findRequiredView is enough.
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
    target.itemTxtPill = Utils.findRequiredViewAsType(source, R.id.text_pill, "field 'itemTxtPill'", TextView.class);
    target.itemTxtPillContainer = Utils.findRequiredViewAsType(source, R.id.pill_badge_container, "field 'itemTxtPillContainer'", ViewGroup.class);
    target.itemImgPill = Utils.findRequiredViewAsType(source, R.id.badge_pill, "field 'itemImgPill'", ImageView.class);
  }

  /**
   * Reads and nulls the target first, so a second call hits the null check and throws
   * IllegalStateException.
   */
  @Override
  public void unbind() {
    BaseMaskViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Afterwards the holder's view fields are null, so a later bind on that holder would throw
    // NullPointerException.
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
    target.itemTxtPill = null;
    target.itemTxtPillContainer = null;
    target.itemImgPill = null;
  }
}
