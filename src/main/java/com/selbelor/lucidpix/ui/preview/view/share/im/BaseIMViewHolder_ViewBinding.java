/*
 * Copies the four share item views of a BaseIMViewHolder out of the source view into its fields by
 * resource id, and nulls them on unbind. Binding must happen before the holder uses its views, and
 * unbind may be called only once.
 */
package com.selbelor.lucidpix.ui.preview.view.share.im;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selbelor.lucidpix.R;

public class BaseIMViewHolder_ViewBinding implements Unbinder {
    private BaseIMViewHolder target;

    public BaseIMViewHolder_ViewBinding(BaseIMViewHolder target, View source) {
        this.target = target;

        // Untyped lookup, since the holder keeps the container as a plain View and only uses its
        // layout params.
        target.vhLayoutItem = Utils.findRequiredView(source, R.id.item_container,
                "field 'vhLayoutItem'");
        // Fails with an exception naming the field if the id is missing or the view is not an
        // ImageView.
        target.vhShareIcon = Utils.findRequiredViewAsType(source, R.id.share_option_icon,
                "field 'vhShareIcon'", ImageView.class);
        target.vhShareDisplayName = Utils.findRequiredViewAsType(source, R.id.share_option_name,
                "field 'vhShareDisplayName'", TextView.class);
        target.vhShareImBadge = Utils.findRequiredViewAsType(source, R.id.im_badge_pill,
                "field 'vhShareImBadge'", ImageView.class);
    }

    @Override
    public void unbind() {
        BaseIMViewHolder target = this.target;
        // Guards against a repeated unbind after the target has been cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.vhLayoutItem = null;
        target.vhShareIcon = null;
        target.vhShareDisplayName = null;
        target.vhShareImBadge = null;
    }
}
