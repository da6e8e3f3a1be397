/*
 * Holds the four views of one option cell. The fields are package-visible so the generated binding
 * can assign them.
 */
package com.selbelor.lucidpix.ui.preview.view.option.mvpadapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.base.adapter.mvp.MvpViewHolder;

/**
 * Holder of one option cell: container, icon, name and badge, bound by BaseImMvpHolder_ViewBinding.
 */
public abstract class BaseImMvpHolder extends MvpViewHolder {

    @BindView(R.id.item_container)
    View vhLayoutItem;
    @BindView(R.id.share_option_icon)
    ImageView vhShareIcon;
    @BindView(R.id.share_option_name)
    TextView vhShareDisplayName;
    @BindView(R.id.im_badge_pill)
    ImageView vhShareImBadge;

    public BaseImMvpHolder(View itemView) {
        super(itemView);
        // The binding runs inside this constructor, so the fields are set before any subclass
        // constructor body runs. It is kept in the inherited unbinder, which leaves releasing it
        // to the base holder.
        unbinder = new BaseImMvpHolder_ViewBinding(this, itemView);
    }
}
