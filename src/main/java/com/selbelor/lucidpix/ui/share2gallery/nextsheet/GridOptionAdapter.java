/*
 * Shows share-sheet entries in a RecyclerView, reading the item count, view types and items from
 * the data source. Each entry becomes one of four holders: app shortcuts, a more-options entry,
 * labelled dividers, or built-in share actions keyed by action id. onCreateViewHolder picks the
 * holder class from the view type the data source reports. onBindViewHolder then checks both the
 * item and the holder type, so a mismatched pair is left unbound. Clickable holders route
 * throttled clicks to the adapter's listener. Positions of save and premium actions are recorded
 * while binding so that notifySelectionChanged can rebind them when badge or saving state changes.
 */
package com.selbelor.lucidpix.ui.share2gallery.nextsheet;

import timber.log.Timber;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.jakewharton.rxbinding3.view.RxView;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.base.adapter.mvp.MvpViewHolder;
import com.selbelor.lucidpix.ui.preview.view.option.SelectionObserver;
import com.selbelor.lucidpix.ui.preview.view.option.item.OptionItem;
import com.selbelor.lucidpix.ui.preview.view.option.shortcut.AppOption;
import com.selbelor.lucidpix.ui.preview.view.option.shortcut.AppShortcutOption;
import com.selbelor.lucidpix.ui.preview.view.option.premium.ShareOptionPremium;
import com.selbelor.util.AppInfo;
import com.selbelor.util.ScreenUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public final class GridOptionAdapter extends ANextAdapter implements SelectionObserver {

    private final NextSheetContract.Presenter.DataSource<NextSheetContract.SheetListener> dataSource;
    /**
     * Fixed at 1, so getItemCount equals the data source count and the modulo lookups below return
     * the position unchanged; for example, with 6 items, position 4 maps to 4 % 6 = 4.
     */
    private final int spanCount = 1;
    private final int itemWidth;

    public GridOptionAdapter(io.reactivex.disposables.CompositeDisposable disposables, Listener listener,
                      NextSheetContract.Presenter.DataSource<NextSheetContract.SheetListener> dataSource) {
        super(disposables, listener, dataSource);
        this.dataSource = dataSource;

        Context context = LucidPixApplication.getAppContext();
        int marginWidth = context.getResources().getDimensionPixelOffset(R.dimen.container_padding_start_end) * 2;
        marginWidth += context.getResources().getDimensionPixelOffset(R.dimen.shareim_item_margin_left_right) * 4;
        marginWidth += context.getResources().getDimensionPixelOffset(R.dimen.shareim_item_padding_start_end);
        // Cell width is a quarter of the screen width left after two container paddings, four item
        // side margins and one item padding; for example, a 1080 px screen with 16, 8 and 8 px
        // dimens gives (1080 - 32 - 32 - 8) / 4 = 252 px, truncated to int and computed once per
        // adapter.
        itemWidth = (int) ((ScreenUtils.getScreenWidth(context) - marginWidth) / 4f) + (int) 0;
    }

    static final class AppOptionHolder extends MixedOptionHolder {

        AppOptionHolder(View itemView, MixedOptionHolder.Callback callback, int itemWidth) {
            super(itemView, callback, itemWidth);
        }

        /**
         * The Unit click event is taken only to fit the subscriber signature and is ignored;
         * nothing happens when the holder has no callback.
         */
        private void dispatchAppShare(AppOption appInfo, Unit v) throws Exception {
            if (callback != null) {
                callback.onAppSelected(appInfo);
            }
        }

        public void bindAppOption(AppOption<ApplicationInfo> appInfo) {
            // Entries without ApplicationInfo bind nothing, so the holder keeps whatever it showed
            // from its last bind.
            if (appInfo == null || appInfo.getData() == null) {
                return;
            }
            ApplicationInfo info = appInfo.getData();

            Context context = itemView.getContext();
            vhShareDisplayName.setText(info.loadLabel(context.getPackageManager()));
            // Glide first tries the icon from AppInfo.getAppIcon and falls back to the package
            // manager's icon on error; RGB_565 decoding uses two bytes per pixel instead of four.
            Glide.with(context)
                    .load(AppInfo.getAppIcon(context, info.packageName))
                    .error(info.loadIcon(context.getPackageManager()))
                    .apply(RequestOptions.circleCropTransform()
                            .format(DecodeFormat.PREFER_RGB_565))
                    .into(vhShareIcon);
            // The badge view is hidden outright, while setBadgeEnabled receives the inverse of the
            // premium flag.
            vhShareImBadge.setVisibility(View.INVISIBLE);
            setBadgeEnabled(!appInfo.isPremium());
            // throttleFirst lets only the first click in each one-second window through, so a
            // double tap triggers one share; the subscription is kept in the holder's disposables.
            disposables.add(RxView.clicks(vhLayoutItem)
                    .throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe(v -> dispatchAppShare(appInfo, v)));
        }

    }

    static final class DividerHolder extends MvpViewHolder {
        TextView labelView;

        DividerHolder(View itemView) {
            super(itemView);
            labelView = (TextView) itemView.findViewById(R.id.tv_span_grid);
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

    static final class MoreOptionsHolder extends MixedOptionHolder {

        MoreOptionsHolder(View itemView, MixedOptionHolder.Callback callback, int itemWidth) {
            super(itemView, callback, itemWidth);
        }

        /**
         * Hands the whole list that was bound to this entry to the callback; the Unit click event
         * is unused.
         */
        private void dispatchMoreOptions(List optionItemList, Unit v) throws Exception {
            if (callback != null) {
                callback.onMoreOptions(optionItemList);
            }
        }

        public void bindMoreOptions(List<OptionItem> optionItemList) {
            // Null or empty lists bind nothing: no label, no icon and no click handler.
            if (optionItemList == null || optionItemList.isEmpty()) {
                return;
            }

            Resources resources = itemView.getContext().getResources();
            vhShareDisplayName.setText(resources.getText(R.string.preview_more_options));
            vhShareIcon.setImageResource(R.drawable.ic_more_options);

            disposables.add(RxView.clicks(vhLayoutItem)
                    .throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe(v -> dispatchMoreOptions(optionItemList, v)));

        }

    }

    static final class ShareOptionHolder extends MixedOptionHolder {

        ShareOptionHolder(View itemView, MixedOptionHolder.Callback callback, int itemWidth) {
            super(itemView, callback, itemWidth);
        }

        /**
         * Forwards the tapped action id; the Unit click event is unused.
         */
        private void dispatchShareSelection(int actionId, Unit v) throws Exception {
            callback.onShareOption(actionId);
        }

        public void bindShareOption(int actionId) {
            // The click handler is attached before the id is examined, so every action id is
            // clickable, including ids that no branch below handles.
            disposables.add(RxView.clicks(vhLayoutItem)
                    .throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe(v -> ShareOptionHolder.this.dispatchShareSelection(actionId, v)));

            // The badge starts hidden and is shown for premium-feature ids only when a callback
            // exists and premium is not locked; the save (5) and depth (6) branches below
            // overwrite this choice.
            vhShareImBadge.setVisibility(View.INVISIBLE);
            if (callback != null && !callback.isPremiumLocked() && ShareOptionPremium.isPremiumFeature(actionId)) {
                vhShareImBadge.setVisibility(View.VISIBLE);
            }

            Resources resources = itemView.getContext().getResources();

            // Each known id sets its own title and icon; ids outside this chain get no title or
            // icon from this method.
            if (actionId == 1) {
                vhShareDisplayName.setText(resources.getText(R.string.share_to_gallery_title));
                vhShareIcon.setImageResource(R.drawable.ic_share_to_gallery_plus);
            } else if (actionId == 7) {
                vhShareDisplayName.setText(resources.getText(R.string.web_threed_photo_title));
                vhShareIcon.setImageResource(R.drawable.ic_share_threed_photo_link);
            } else if (actionId == 9) {
                vhShareDisplayName.setText(resources.getText(R.string.title_set_wallpaper));
                vhShareIcon.setImageResource(R.drawable.ic_wallpaper);
            } else if (actionId == 2) {
                vhShareDisplayName.setText(resources.getText(R.string.preview_share_btn_facebook_text));
                vhShareIcon.setImageResource(R.drawable.fbicon);
                // Only id 2 also turns on badge styling through setBadgeEnabled.
                setBadgeEnabled(true);
            } else if (actionId == 3) {
                vhShareDisplayName.setText(resources.getText(R.string.video));
                vhShareIcon.setImageResource(R.drawable.ic_video);
            } else if (actionId == 4) {
                vhShareDisplayName.setText(resources.getText(R.string.title_gif));
                vhShareIcon.setImageResource(R.drawable.ic_gif);
            } else if (actionId == 10) {
                vhShareDisplayName.setText(resources.getText(R.string.more));
                vhShareIcon.setImageResource(R.drawable.ic_more_options);
            } else if (actionId == 5) {
                vhShareIcon.setImageResource(R.drawable.ic_save_video);
                // The save badge is visible only when not downloading, not premium locked and save
                // is enabled; with no callback, the badge and look stay as set above.
                if (callback != null) {
                    if (callback.isDownloading() || callback.isPremiumLocked() || !callback.isSaveEnabled()) {
                        vhShareImBadge.setVisibility(View.INVISIBLE);
                    } else {
                        vhShareImBadge.setVisibility(View.VISIBLE);
                    }

                    int savingState = callback.getSavingState();

                    // -1 throws; states 0, 1 and 2 below give the idle, saving and saved look, and
                    // any other value leaves text, tint and enabled state untouched.
                    if (savingState == -1) {
                        throw new IllegalStateException("setButtonSavingState: " + savingState);
                    }

                    // Idle clears any tint and re-enables the cell, because a recycled cell may
                    // still carry the saving or saved look.
                    if (savingState == 0) {
                        vhShareIcon.clearColorFilter();
                        vhShareDisplayName.setText(R.string.preview_save_btn_text);
                        vhShareDisplayName.setTextColor(resources.getColor(R.color.preview_bottom_textColor));
                        itemView.setEnabled(true);
                    } else if (savingState == 1) {
                        vhShareIcon.setColorFilter(resources.getColor(R.color.previewSavedButtonColor));
                        vhShareDisplayName.setText(R.string.preview_saving_btn_text);
                        vhShareDisplayName.setTextColor(resources.getColor(R.color.previewSavedButtonColor));
                        itemView.setEnabled(false);
                    } else if (savingState == 2) {
                        // SRC_IN replaces the icon's colours with the faded tint while keeping its
                        // shape.
                        vhShareIcon.setColorFilter(ResourcesCompat.getColor(resources, R.color.shareOverlayBorderColor_30, null), PorterDuff.Mode.SRC_IN);

                        vhShareDisplayName.setText(R.string.preview_saved_btn_text);
                        vhShareDisplayName.setTextColor(resources.getColor(R.color.disable_textColor));
                        itemView.setEnabled(false);
                    }
                }
            } else if (actionId == 6) {
                vhShareIcon.setImageResource(R.drawable.ic_depth);
                Glide.with(itemView.getContext())
                        .load(R.drawable.ic_depth)
                        .apply(RequestOptions.circleCropTransform())
                        .into(vhShareIcon);
                if (callback != null) {
                    // The depth badge hides when either depth or premium is locked.
                    if (callback.isDepthLocked() || callback.isPremiumLocked()) {
                        vhShareImBadge.setVisibility(View.INVISIBLE);
                    } else {
                        vhShareImBadge.setVisibility(View.VISIBLE);
                    }
                    int savingState = callback.getDepthState();

                    // Depth uses the same three states, driven by getDepthState; state 2 keeps the
                    // save-depth title and only greys it instead of switching to a saved label.
                    if (savingState == -1) {
                        throw new IllegalStateException("setButtonSavingDepthState: " + savingState);
                    }

                    if (savingState == 0) {
                        vhShareIcon.clearColorFilter();
                        vhShareDisplayName.setText(R.string.save_depth_title);
                        vhShareDisplayName.setTextColor(resources.getColor(R.color.preview_bottom_textColor));
                        itemView.setEnabled(true);
                    } else if (savingState == 1) {
                        vhShareIcon.setColorFilter(resources.getColor(R.color.previewSavedButtonColor));
                        vhShareDisplayName.setText(R.string.preview_saving_btn_text);
                        vhShareDisplayName.setTextColor(resources.getColor(R.color.previewSavedButtonColor));
                        itemView.setEnabled(false);
                    } else if (savingState == 2) {

                        vhShareIcon.setColorFilter(ResourcesCompat.getColor(resources, R.color.shareOverlayBorderColor_30, null), PorterDuff.Mode.SRC_IN);

                        vhShareDisplayName.setText(R.string.save_depth_title);

                        vhShareDisplayName.setTextColor(resources.getColor(R.color.disable_textColor));
                        itemView.setEnabled(false);
                    }
                }
            }

        }

    }

    /**
     * Only positions recorded during binding are refreshed. Each is notified only when it is at
     * least 0 and below the total count.
     */
    @Override
    public void notifySelectionChanged() {
        // Refresh the tracked positions
        for (int position : selectedPositions) {
            if (position >= 0 && position < dataSource.getTotalCount()) {
                notifyItemChanged(position);
            }
        }
    }

    @Override
    public int getItemCount() {
        return dataSource.getTotalCount() * spanCount;
    }

    @Override
    public int getItemViewType(int position) {
        return dataSource.getViewTypeAt(position % dataSource.getTotalCount());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MvpViewHolder viewHolder = (MvpViewHolder) holder;
        // Dividers only take a label, and only when the item is a LabeledShareOption; they get no
        // callback or click handler.
        if (viewHolder instanceof DividerHolder) {
            OptionItem optionItem = dataSource.getItemAt(position % dataSource.getTotalCount());
            if (optionItem instanceof PreviewOptionItem.LabeledShareOption) {
                ((DividerHolder) viewHolder).labelView.setText(((PreviewOptionItem.LabeledShareOption) optionItem).getLabel());
            }
            return;
        }

        if (!(viewHolder instanceof MixedOptionHolder)) {
            return;
        }

        // Provide the callback on demand
        MixedOptionHolder mixedOptionHolder = (MixedOptionHolder) viewHolder;
        // Holders normally receive the listener at creation; this fills it in only if it is still
        // null and never replaces an existing callback.
        if (mixedOptionHolder.callback == null) {
            mixedOptionHolder.callback = listener;
        }

        OptionItem optionItem = dataSource.getItemAt(position % dataSource.getTotalCount());
        Timber.d("sheet.grid.onBindViewHolder obj[%s] pos[%d]", optionItem == null ? "null" : optionItem, position);
        // Each item kind is bound only when the holder type matches; on a mismatch the method
        // returns and leaves the recycled holder unchanged.
        if (optionItem instanceof OptionItem.ActionOption) {
            if (!(viewHolder instanceof ShareOptionHolder)) {
                return;
            }

            // Remember positions that are refreshed when the selection changes
            int actionId = ((OptionItem.ActionOption) optionItem).getActionId();
            // The save action (5) and premium actions depend on state that can change without any
            // data change, so their positions are remembered for notifySelectionChanged.
            if (actionId == 5 || ShareOptionPremium.isPremiumFeature(actionId)) {
                selectedPositions.add(position);
            }

            ((ShareOptionHolder) viewHolder).bindShareOption(actionId);
        } else if (optionItem instanceof AppOption) {
            if (!(viewHolder instanceof AppOptionHolder)) {
                return;
            }

            // Only AppShortcutOption items are bound; other AppOption kinds still get an
            // AppOptionHolder, but nothing is bound to it.
            if (optionItem instanceof AppShortcutOption) {
                ((AppOptionHolder) viewHolder).bindAppOption((AppShortcutOption) optionItem);
            }
        } else if (optionItem instanceof OptionItem.ListOption) {
            if (!(viewHolder instanceof MoreOptionsHolder)) {
                return;
            }

            List<OptionItem> optionItemList = ((OptionItem.ListOption) optionItem).getItems();
            ((MoreOptionsHolder) viewHolder).bindMoreOptions(optionItemList);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types mirror the data source's codes: Integer.MAX_VALUE for apps, 8 for the
        // more-options list and 1024 for dividers.
        if (viewType == Integer.MAX_VALUE) {
            // app entry
            return new AppOptionHolder(LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.instant_messenger_item_grid, parent, false), listener, itemWidth);
        } else if (viewType == 8) {
            // more options entry
            return new MoreOptionsHolder(LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.instant_messenger_item_grid, parent, false), listener, itemWidth);
        } else if (viewType == 1024) {
            // divider
            return new DividerHolder(LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.instant_messenger_item_grid_divider, parent, false));
        }

        // Any other view type is an action id and gets a ShareOptionHolder, which reads the id
        // again from the item at bind time.
        return new ShareOptionHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.instant_messenger_item_grid, parent, false), listener, itemWidth);
    }

}
