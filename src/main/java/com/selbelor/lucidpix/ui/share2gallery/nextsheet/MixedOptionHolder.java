package com.selbelor.lucidpix.ui.share2gallery.nextsheet;

import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.base.adapter.mvp.MvpViewHolder;
import com.selbelor.lucidpix.ui.preview.view.option.item.OptionItem;
import com.selbelor.lucidpix.ui.preview.view.option.shortcut.AppOption;
import com.selbelor.util.ViewUtils;

import java.util.List;

/**
 * One cell of an option grid (action, app or more-options entry), sized to the grid's item width.
 * The share grid reports through itemListener, the older grid through callback.
 */
public class MixedOptionHolder extends MvpViewHolder {

    /**
     * What the share grid's cells ask and tell their host.
     */
    public interface ItemListener {
        void onOptionSelected(int type);

        void onMoreOptionsSelected(List<OptionItem> options);

        void onAppSelected(AppOption<ApplicationInfo> app);

        boolean isSubscribed();

        boolean isVideoSaveUnlocked();

        boolean isVideoSavePremium();

        /** 0 idle, 1 saving, 2 saved. */
        int getVideoSaveState();

        boolean isDepthSaveUnlocked();

        /** 0 idle, 1 saving, 2 saved. */
        int getDepthSaveState();
    }

    /**
     * What the older grid's cells ask and tell their host.
     */
    public interface Callback {
        void onShareOption(int actionId);

        void onMoreOptions(List<OptionItem> options);

        void onAppSelected(AppOption appOption);

        boolean isPremiumLocked();

        boolean isDownloading();

        boolean isSaveEnabled();

        int getSavingState();

        boolean isDepthLocked();

        int getDepthState();
    }

    ItemListener itemListener;
    Callback callback;

    final View vhLayoutItem;
    final ImageView vhShareIcon;
    final TextView vhShareDisplayName;
    final ImageView vhShareImBadge;

    MixedOptionHolder(View itemView, ItemListener itemListener, int itemWidth) {
        this(itemView, itemWidth);
        this.itemListener = itemListener;
    }

    MixedOptionHolder(View itemView, Callback callback, int itemWidth) {
        this(itemView, itemWidth);
        this.callback = callback;
    }

    private MixedOptionHolder(View itemView, int itemWidth) {
        super(itemView);
        vhLayoutItem = itemView.findViewById(R.id.item_container);
        vhShareIcon = itemView.findViewById(R.id.share_option_icon);
        vhShareDisplayName = itemView.findViewById(R.id.share_option_name);
        vhShareImBadge = itemView.findViewById(R.id.im_badge_pill);
        ViewGroup.LayoutParams params = vhLayoutItem.getLayoutParams();
        params.width = itemWidth;
        vhLayoutItem.setLayoutParams(params);
    }

    /**
     * A locked cell is shown greyed.
     */
    protected final void setUnlocked(boolean unlocked) {
        ViewUtils.setEnabled(unlocked, vhShareIcon);
    }

    /**
     * The older grid's name for setUnlocked.
     */
    protected final void setBadgeEnabled(boolean enabled) {
        setUnlocked(enabled);
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void onStartObserving() {
    }

    @Override
    public void onStopObserving() {
    }
}
