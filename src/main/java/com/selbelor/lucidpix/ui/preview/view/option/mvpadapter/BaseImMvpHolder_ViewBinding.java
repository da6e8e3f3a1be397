/*
 * Copies the four views of a BaseImMvpHolder from the inflated item layout into the holder's
 * fields on construction, and sets them back to null on unbind. Unbind may run only once per
 * binding.
 */
package com.selbelor.lucidpix.ui.preview.view.option.mvpadapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selbelor.lucidpix.R;

/**
 * Simple implementation to bind views from layout
 */
public class BaseImMvpHolder_ViewBinding implements Unbinder {
    private BaseImMvpHolder target;

    public BaseImMvpHolder_ViewBinding(BaseImMvpHolder target, View source) {
        this.target = target;
        // ButterKnife's findRequiredView throws when the id is not in source, so the layout must
        // contain all four ids.
        target.vhLayoutItem = Utils.findRequiredView(source, R.id.item_container, "field 'vhLayoutItem'");
        target.vhShareIcon = Utils.findRequiredViewAsType(source, R.id.share_option_icon, "field 'vhShareIcon'", ImageView.class);
        target.vhShareDisplayName = Utils.findRequiredViewAsType(source, R.id.share_option_name, "field 'vhShareDisplayName'", TextView.class);
        target.vhShareImBadge = Utils.findRequiredViewAsType(source, R.id.im_badge_pill, "field 'vhShareImBadge'", ImageView.class);
    }

    @Override
    public void unbind() {
        BaseImMvpHolder target = this.target;
        // A second unbind finds target already null and throws instead of clearing again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields, so the binding stops referring to the holder.
        this.target = null;

        target.vhLayoutItem = null;
        target.vhShareIcon = null;
        target.vhShareDisplayName = null;
        target.vhShareImBadge = null;
    }
}
