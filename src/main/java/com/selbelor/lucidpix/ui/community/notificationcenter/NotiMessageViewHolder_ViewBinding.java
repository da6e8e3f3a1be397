/*
 * Fills the holder's three view fields from its row layout on construction and clears them again
 * in unbind, so the holder stops referencing the row views.
 */
package com.selbelor.lucidpix.ui.community.notificationcenter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selbelor.lucidpix.R;

public class NotiMessageViewHolder_ViewBinding implements Unbinder {

   private NotiMessageViewHolder target;

   public NotiMessageViewHolder_ViewBinding(NotiMessageViewHolder target, View source) {
      this.target = target;

      // Each lookup throws, naming the field, when the id is missing or the view has another type.
      target.vhAvatar = Utils.findRequiredViewAsType(source, R.id.noti_avatar, "field 'vhAvatar'", ImageView.class);
      target.vhMessage = Utils.findRequiredViewAsType(source, R.id.noti_message, "field 'vhMessage'", TextView.class);
      target.vhPostThumb = Utils.findRequiredViewAsType(source, R.id.noti_post_thumb, "field 'vhPostThumb'",
            ImageView.class);
   }

   @Override
   public void unbind() {
      NotiMessageViewHolder target = this.target;
      // A second unbind throws, since the first one cleared target.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      this.target = null;

      target.vhAvatar = null;
      target.vhMessage = null;
      target.vhPostThumb = null;
   }
}
