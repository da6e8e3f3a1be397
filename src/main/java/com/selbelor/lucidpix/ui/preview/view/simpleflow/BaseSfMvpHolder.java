/*
 * Base view holder for one simple-flow picker cell. The constructor binds four views through
 * ButterKnife and forces the cell to the width the adapter computed. While binding, the adapter
 * sets itemType and the listener, then calls loadIcon and the badge methods. release drops the
 * listener before the base release.
 */
package com.selbelor.lucidpix.ui.preview.view.simpleflow;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.simpleflow.SimpleFlowItem;
import com.selbelor.lucidpix.ui.base.adapter.mvp.MvpViewHolder;
import com.selbelor.util.ScreenUtils;

public abstract class BaseSfMvpHolder extends MvpViewHolder {

    @BindView(R.id.item_container)
    View vhLayoutItem;

    @BindView(R.id.share_option_icon)
    ImageView vhShareIcon;

    @BindView(R.id.share_option_name)
    TextView vhShareDisplayName;

    @BindView(R.id.im_badge_pill)
    ImageView vhShareImBadge;

    /**
     * Set by the adapter on each bind and set to null in release; this class only stores it.
     */
    protected HolderListener listener;
    /**
     * Written by the adapter on every bind; showPremiumBadge reads it, so it must be set before
     * that call.
     */
    protected int itemType;

    public BaseSfMvpHolder(View itemView, int itemWidth) {
        super(itemView);

        // Must run before the width is set, because vhLayoutItem stays null until bound.
        ButterKnife.bind(this, itemView);

        ViewGroup.LayoutParams itemParams = vhLayoutItem.getLayoutParams();
        itemParams.width = itemWidth;
        vhLayoutItem.setLayoutParams(itemParams);
    }

    final void setListener(HolderListener listener) {
        this.listener = listener;
    }

    @Override
    public final void release() {
        listener = null;

        super.release();
    }

    public final void loadIcon(int defRes, SimpleFlowItem option) {
        Context context = LucidPixApplication.getAppContext();

        String url = option.getIconUrl();
        // A null or empty URL loads the default drawable itself; otherwise the URL is loaded and
        // the default only shows while loading or on error.
        Object imLoad = TextUtils.isEmpty(url) ? defRes : url;

        // placeholder and error fall back to the default drawable; the icon is sized to a fifth of the screen width
        int iconSize = ScreenUtils.getScreenWidth(context) / 5;

        // Circle-cropped and decoded as RGB 565; on a 1080 px wide screen the request is 216 by
        // 216 px.
        Glide.with(context)
                .load(imLoad)
                .placeholder(defRes)
                .error(defRes)
                .apply(RequestOptions.circleCropTransform()
                        .format(DecodeFormat.PREFER_RGB_565)
                        .override(iconSize, iconSize))
                .into(vhShareIcon);
    }

    public final void showComingSoonBadge() {
        // Loads the coming-soon drawable into the badge slot at a 100 px target, scaled to fit
        // inside it.
        Glide.with(LucidPixApplication.getAppContext())
                .load(Integer.valueOf(R.drawable.ic_soon))
                .apply(RequestOptions.overrideOf(100).centerInside().format(DecodeFormat.PREFER_RGB_565))
                .into(vhShareImBadge);

        vhShareImBadge.setVisibility(View.VISIBLE);
    }

    public final void showPremiumBadge(SimpleFlowPickerAdapter.ActionListener listener) {
        Context context = LucidPixApplication.getAppContext();

        // No badge when the host reports premium or the item type is not premium; INVISIBLE keeps
        // the badge's space in the layout. listener is used unchecked, so it must not be null.
        if (listener.isPremium() || !SimpleFlowPremium.isPremiumFeature(itemType)) {
            vhShareImBadge.setVisibility(View.INVISIBLE);
            return;
        }

        Glide.with(context)
                .load(Integer.valueOf(R.drawable.premium_badge))
                .apply(RequestOptions.overrideOf(100)
                        .fitCenter()
                        .format(DecodeFormat.PREFER_RGB_565))
                .into(vhShareImBadge);

        vhShareImBadge.setVisibility(View.VISIBLE);
    }

    /**
     * Adds nothing to ItemSelectListener; it is the callback type each holder stores.
     */
    interface HolderListener extends SimpleFlowCallbacks.ItemSelectListener {
    }
}
