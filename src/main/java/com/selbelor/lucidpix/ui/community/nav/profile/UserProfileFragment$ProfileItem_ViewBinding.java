/*
 * Connects a ProfileItem to its two TextViews in a row view and later disconnects them. The
 * constructor looks up item_note and item_count in the given view and assigns them. unbind sets
 * both fields to null.
 */
package com.selbelor.lucidpix.ui.community.nav.profile;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selbelor.lucidpix.R;

public class UserProfileFragment$ProfileItem_ViewBinding implements Unbinder {
  private UserProfileFragment.ProfileItem target;

  public UserProfileFragment$ProfileItem_ViewBinding(UserProfileFragment.ProfileItem target,
      View source) {
    this.target = target;

    target.itemNote = Utils.findRequiredViewAsType(source, R.id.item_note, "field 'itemNote'", TextView.class);
    target.itemCount = Utils.findRequiredViewAsType(source, R.id.item_count, "field 'itemCount'", TextView.class);
  }

  @Override
  public void unbind() {
    UserProfileFragment.ProfileItem target = this.target;
    // A second call to unbind throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemNote = null;
    target.itemCount = null;
  }
}
