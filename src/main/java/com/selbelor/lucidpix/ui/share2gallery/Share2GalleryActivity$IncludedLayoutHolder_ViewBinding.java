/*
 * Binds and releases the three views of one image cell held by
 * Share2GalleryActivity.IncludedLayoutHolder: the empty-state group, its hint text and the image
 * view, all looked up inside the cell's own container view.
 */
package com.selbelor.lucidpix.ui.share2gallery;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;

import com.selbelor.lucidpix.R;

public class Share2GalleryActivity$IncludedLayoutHolder_ViewBinding implements Unbinder {
  private Share2GalleryActivity.IncludedLayoutHolder target;

  /**
   * Every lookup is required, so a missing id or a view of another type throws, and the message
   * names the quoted field.
   */
  public Share2GalleryActivity$IncludedLayoutHolder_ViewBinding(Share2GalleryActivity.IncludedLayoutHolder target, View source) {
    this.target = target;

    target.xEmptyGroup = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.group_empty_image, "field 'xEmptyGroup'", Group.class);
    target.xEmptyNote = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.item_add_note, "field 'xEmptyNote'", TextView.class);
    target.xPostImage = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.item_local_photo, "field 'xPostImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    Share2GalleryActivity.IncludedLayoutHolder target = this.target;
    // A second unbind throws instead of clearing again; afterwards the holder's three fields are
    // null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.xEmptyGroup = null;
    target.xEmptyNote = null;
    target.xPostImage = null;
  }
}
