/*
 * Holds the views of one share option item in a list and binds them when the holder is built,
 * forcing the item container to a width given by the caller. A listener, set and cleared from
 * outside, lets the holder read its item's state and report a selection; its absence marks the
 * holder as detached. The disposable container is passed in by the caller and exposed to
 * subclasses.
 */
package com.selbelor.lucidpix.ui.preview.view.share.im;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.reactivex.disposables.CompositeDisposable;

import com.selbelor.util.ViewUtils;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.base.adapter.BaseViewHolder;
import com.selbelor.lucidpix.ui.preview.view.share.im.model.ShareTarget;

public class BaseIMViewHolder extends BaseViewHolder {

    /**
     * Callbacks the holder uses to ask about its item's visibility, enabled, selected and badge
     * state and count, to store and read an index, and to report the chosen share target.
     */
    public interface ShareItemListener {
        boolean isVisible();

        boolean isEnabled();

        boolean isSelected();

        boolean isBadged();

        int getCount();

        void setPosition(int index);

        int getPosition();

        void onShareSelected(ShareTarget shareTarget);
    }

    /**
     * Supplied by the caller rather than created here, so subscriptions added by subclasses end up
     * in that caller's container.
     */
    protected final CompositeDisposable disposables;
    protected ShareItemListener listener;
    @BindView(R.id.item_container)
    View vhLayoutItem;
    @BindView(R.id.share_option_icon)
    ImageView vhShareIcon;
    @BindView(R.id.share_option_name)
    TextView vhShareDisplayName;
    @BindView(R.id.im_badge_pill)
    ImageView vhShareImBadge;

    BaseIMViewHolder(final View root, final CompositeDisposable disposables, final int width) {
        super(root);

        // Must come before the width setup, since vhLayoutItem is only assigned by this bind.
        ButterKnife.bind(this, root);

        this.disposables = disposables;

        // need to setup width
        final ViewGroup.LayoutParams params = vhLayoutItem.getLayoutParams();
        params.width = width;
        // Setting the params back, not just editing them, makes the container take the new width.
        vhLayoutItem.setLayoutParams(params);
    }

    public final void clearListener() {
        this.listener = null;
    }

    protected final void setIconEnabled(final boolean enabled) {
        ViewUtils.setEnabled(enabled, vhShareIcon);
    }

    final boolean isDetached() {
        // True before setListener is first called and again after clearListener.
        return listener == null;
    }

    final void setListener(final ShareItemListener listener) {
        this.listener = listener;
    }
}
