/*
 * Binds the option items of one share sheet into a RecyclerView grid, and the container id given
 * at construction picks which data list it shows. The option source supplies the count, view type
 * and item for each position. onCreateViewHolder turns view type Integer.MAX_VALUE into an app
 * holder, 8 into a more-options holder and every other type into an action holder, all from one
 * layout. onBindViewHolder hands each item to the matching holder, which fills name, icon and
 * badge and subscribes to throttled clicks that report back through the item listener. Save and
 * premium entries record their positions so notifyPendingItems can refresh them later.
 */
package com.selbelor.lucidpix.ui.share2gallery.nextsheet;

import timber.log.Timber;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.jakewharton.rxbinding3.view.RxView;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.base.adapter.BaseViewHolder;
import com.selbelor.lucidpix.ui.preview.view.option.OptionHost;
import com.selbelor.lucidpix.ui.preview.view.option.item.OptionItem;
import com.selbelor.lucidpix.ui.preview.view.option.shortcut.AppOption;
import com.selbelor.lucidpix.ui.preview.view.option.shortcut.AppShortcutOption;
import com.selbelor.lucidpix.ui.preview.view.option.premium.ShareOptionPremium;
import com.selbelor.util.AppInfo;
import com.selbelor.util.ScreenUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public final class ShareGridAdapter extends ANextAdapter implements OptionHost {
    /**
     * Multiplier in getItemCount; at 1 each data item appears once, and the modulo in
     * getItemViewType and onBindViewHolder leaves positions unchanged.
     */
    private int spanCount = 1;
    private final NextSheetContract.Presenter.OptionSource<NextSheetContract.SheetListener> dataSource;
    /**
     * Resource id that selects between the share-to sheet and the more sheet, both for the data
     * list in the source and for the layout sizes.
     */
    private final int containerId;
    /**
     * Pixel width passed to every holder, fixed once at construction from the screen width.
     */
    private final int itemWidth;

    public ShareGridAdapter(io.reactivex.disposables.CompositeDisposable subscriber,
                     ANextAdapter.AdapterListener listener,
                     NextSheetContract.Presenter.OptionSource<NextSheetContract.SheetListener> dataSource,
                     int containerId) {
        super(subscriber, listener, dataSource);
        this.dataSource = dataSource;
        this.containerId = containerId;

        boolean share = isShareToSheet();
        Context context = LucidPixApplication.getAppContext();
        int padding = context.getResources().getDimensionPixelOffset(
                share ? R.dimen.share_to_picker_padding : R.dimen.share_more_picker_padding);
        // Horizontal space taken by fixed margins: one left-right margin per item slot (six on the
        // share-to sheet, five otherwise), plus the begin margin and the padding on both sides.
        int offset = context.getResources().getDimensionPixelOffset(
                share ? R.dimen.share_to_item_margin_left_right : R.dimen.share_more_item_margin_left_right)
                * (share ? 6 : 5);
        offset += context.getResources().getDimensionPixelOffset(
                share ? R.dimen.share_to_item_margin_begin : R.dimen.share_more_item_margin_begin);
        offset += padding * 2;

        // item width so that 6.3 (share-to) or 5.3 items fit into the remaining screen width
        int screenWidth = ScreenUtils.getScreenWidth(context) - offset;
        int spanCount = 0;
        int widthCount = share ? 63 : 53;
        int imageWidth = (int) (screenWidth / (widthCount / 10.f));
        // The local spanCount is 0 here, so itemWidth equals imageWidth.
        this.itemWidth = spanCount + imageWidth;
    }

    /**
     * True only for the share-to container; any other id is handled as the more sheet.
     */
    private boolean isShareToSheet() {
        return containerId == R.id.split_vg_share_to;
    }

    @Override
    public final void notifyPendingItems() {
        // Positions below zero or at or above the current count are skipped, so entries recorded
        // before the list shrank are not notified.
        for (int i : pendingPositions) {
            if (i < 0 || i >= dataSource.getCount(containerId)) {
                continue;
            }
            notifyItemChanged(i);
        }
    }

    @Override
    public final int getItemCount() {
        // With spanCount at 1 this is the source's count for this container; an empty list gives
        // zero rows, so RecyclerView asks for no positions and the modulo below is never reached
        // with a zero count.
        return dataSource.getCount(containerId) * spanCount;
    }

    @Override
    public final int getItemViewType(int position) {
        // The source's type decides the holder class in onCreateViewHolder; the source returns 8
        // for list entries and Integer.MAX_VALUE for app entries.
        int pos = position % dataSource.getCount(containerId);
        return dataSource.getItemType(containerId, pos);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseViewHolder vh = (BaseViewHolder) holder;
        if (vh instanceof MixedOptionHolder) {
            MixedOptionHolder vh2 = (MixedOptionHolder) vh;
            // Holders created before a listener existed get it here; a holder that already has one
            // keeps it.
            if (null == vh2.itemListener) {
                vh2.itemListener = this.itemListener;
            }
            int pos = position % dataSource.getCount(containerId);
            OptionItem target = dataSource.getItem(containerId, pos);
            Timber.d("sheet.split.onBindViewHolder obj[%s] pos[%d]", null == target ? "null" : target, position);
            // Each branch binds only when the holder kind matches the item kind; on a mismatch the
            // holder keeps whatever it showed before.
            if (target instanceof OptionItem.ActionOption) {
                OptionItem.ActionOption actionItem = (OptionItem.ActionOption) target;
                if (vh instanceof ShareItemHolder) {
                    int lpType = actionItem.getType();
                    // Type 5 and premium entries show state read from the listener (save state,
                    // subscription) that can change after binding, so their positions are kept for
                    // notifyPendingItems.
                    if (lpType == 5 || ShareOptionPremium.isPremiumFeature(lpType)) {
                        pendingPositions.add(position);
                    }
                    ((ShareItemHolder) vh).bindOption(actionItem);
                }
            } else if (target instanceof AppOption) {
                if (vh instanceof AppShareHolder) {
                    AppShareHolder vhApp = (AppShareHolder) vh;
                    // Only the shortcut kind of app option is bound; any other app option leaves
                    // the holder unbound.
                    if (target instanceof AppShortcutOption) {
                        vhApp.bindApp((AppShortcutOption) target);
                    }
                }
            } else if (target instanceof OptionItem.ListOption) {
                if (vh instanceof MoreOptionsHolder) {
                    List<OptionItem> options = ((OptionItem.ListOption) target).getOptions();
                    ((MoreOptionsHolder) vh).bindMoreOptions(options);
                }
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // app entries
        if (viewType == Integer.MAX_VALUE) {
            // This value must match what the option source returns for app entries; all three
            // holders inflate the same grid layout and differ only in how they bind.
            return new AppShareHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.instant_messenger_item_grid, parent, false),
                    itemListener, itemWidth, isShareToSheet());
        }
        // more-options entry
        if (viewType == 8) {
            return new MoreOptionsHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.instant_messenger_item_grid, parent, false),
                    itemListener, itemWidth, isShareToSheet());
        }
        // Every other type, including each action type, gets the action holder.
        return new ShareItemHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.instant_messenger_item_grid, parent, false),
                itemListener, itemWidth, isShareToSheet());
    }

    /**
     * Binds one action entry: its title, icon, premium badge and, for the two save types, a
     * state-driven look.
     */
    static final class ShareItemHolder extends BaseShareHolder {

        ShareItemHolder(View containerView, ItemListener listener, int imageWidth, boolean share) {
            super(containerView, listener, imageWidth, share);
        }

        /**
         * Forwards the type captured at bind time to the item listener; the click value itself is
         * not used.
         */
        private void emitSelection(int type, Unit ignored) throws Exception {
            itemListener.onOptionSelected(type);
        }

        /**
         * Loads url, or the defaultId drawable when url is null or empty; the same drawable is
         * also used as placeholder and as error image.
         */
        private void loadIcon(String url, int defaultId) {
            Context context = LucidPixApplication.getAppContext();
            RequestBuilder req = (RequestBuilder) ((RequestBuilder) Glide.with(context)
                    .load(TextUtils.isEmpty(url) ? (Object) defaultId : (Object) url)
                    .placeholder(defaultId)).error(defaultId);
            RequestOptions opt = RequestOptions.circleCropTransform()
                    .format(DecodeFormat.PREFER_RGB_565);
            // Square target a fifth of the screen width wide, e.g. 216 x 216 px on a 1080 px
            // screen, decoded as RGB_565 and cropped to a circle.
            int size = ScreenUtils.getScreenWidth(context) / 5;
            opt = opt.override(size, size);
            req.apply(opt).into(vhShareIcon);
        }

        public final void bindOption(OptionItem.ActionOption item) {
            final int lpType = item.getType();
            // throttleFirst passes the first click and drops any others within the next second, so
            // a double tap selects only once.
            disposables.add(RxView.clicks(vhLayoutItem).throttleFirst(1L, TimeUnit.SECONDS)
                    .subscribe( (unit) -> emitSelection(lpType, unit) ));
            // The badge starts hidden and is shown only for premium types when a listener exists
            // and reports no subscription; types 5 and 6 recompute it below.
            vhShareImBadge.setVisibility(View.INVISIBLE);
            Timber.d("lpType[%d]ImConfig.isPremiumFeature(lpType)[%b]",
                    lpType, ShareOptionPremium.isPremiumFeature(lpType));
            if (null != itemListener && !itemListener.isSubscribed()
                    && ShareOptionPremium.isPremiumFeature(lpType)) {
                vhShareImBadge.setVisibility(View.VISIBLE);
            }
            Resources r = itemView.getContext().getResources();
            String url = item.getIconUrl();
            // Each known type sets its own title and fallback icon; an unknown type keeps the
            // previous text and loads no icon.
            if (lpType == 1) {
                vhShareDisplayName.setText(r.getText(R.string.share_to_gallery_title));
                loadIcon(url, R.drawable.ic_share_to_gallery_plus);
            } else if (lpType == 7) {
                vhShareDisplayName.setText(r.getText(R.string.web_threed_photo_title));
                loadIcon(url, R.drawable.ic_share_threed_photo_link);
            } else if (lpType == 9) {
                vhShareDisplayName.setText(r.getText(R.string.title_set_wallpaper));
                loadIcon(url, R.drawable.ic_wallpaper);
            } else if (lpType == 2) {
                vhShareDisplayName.setText(r.getText(R.string.preview_share_btn_facebook_text));
                loadIcon(url, R.drawable.fbicon);
                // Type 2 always calls setUnlocked with true.
                setUnlocked(true);
            } else if (lpType == 3) {
                vhShareDisplayName.setText(r.getText(R.string.video));
                loadIcon(url, R.drawable.ic_video);
            } else if (lpType == 4) {
                vhShareDisplayName.setText(r.getText(R.string.title_gif));
                loadIcon(url, R.drawable.ic_gif);
            } else if (lpType == 10) {
                vhShareDisplayName.setText(r.getText(R.string.more));
                loadIcon(url, R.drawable.ic_more_options);
            } else if (lpType == 5) {
                loadIcon(url, R.drawable.ic_save_video);
                if (null != itemListener) {
                    // The badge hides when video save is unlocked, the listener reports a
                    // subscription, or video save is not premium; otherwise it shows.
                    if (itemListener.isVideoSaveUnlocked() || itemListener.isSubscribed()
                            || !itemListener.isVideoSavePremium()) {
                        vhShareImBadge.setVisibility(View.INVISIBLE);
                    } else {
                        vhShareImBadge.setVisibility(View.VISIBLE);
                    }
                    int currentIconState = itemListener.getVideoSaveState();
                    // State 0 is idle and clickable, 1 is in progress and 2 is done, both tinted
                    // and disabled; -1 throws, and any other value leaves the views as they were.
                    // The one-argument setColorFilter in state 1 blends with SRC_ATOP, while state
                    // 2 uses SRC_IN explicitly.
                    switch (currentIconState) {
                        case 0:
                            vhShareIcon.clearColorFilter();
                            vhShareDisplayName.setText(R.string.preview_save_btn_text);
                            vhShareDisplayName.setTextColor(r.getColor(R.color.preview_bottom_textColor));
                            itemView.setEnabled(true);
                            break;
                        case 1:
                            vhShareIcon.setColorFilter(r.getColor(R.color.previewSavedButtonColor));
                            vhShareDisplayName.setText(R.string.preview_saving_btn_text);
                            vhShareDisplayName.setTextColor(r.getColor(R.color.previewSavedButtonColor));
                            itemView.setEnabled(false);
                            break;
                        case 2:
                            vhShareIcon.setColorFilter((int) ResourcesCompat.getColor(r,
                                    R.color.shareOverlayBorderColor_30, null), PorterDuff.Mode.SRC_IN);
                            vhShareDisplayName.setText(R.string.preview_saved_btn_text);
                            vhShareDisplayName.setTextColor(r.getColor(R.color.disable_textColor));
                            itemView.setEnabled(false);
                            break;
                        case -1:
                            throw new IllegalStateException("setButtonSavingState: " + currentIconState);
                    }
                }
            } else if (lpType == 6) {
                loadIcon(url, R.drawable.ic_depth);

                if (null != itemListener) {
                    // Same rule as for type 5, but premium status comes from ShareOptionPremium
                    // rather than from the listener.
                    if (itemListener.isDepthSaveUnlocked() || itemListener.isSubscribed()
                            || !ShareOptionPremium.isPremiumFeature(lpType)) {
                        vhShareImBadge.setVisibility(View.INVISIBLE);
                    } else {
                        vhShareImBadge.setVisibility(View.VISIBLE);
                    }
                    int currentIconState = itemListener.getDepthSaveState();
                    // Same states as for type 5, except that in state 2 the title stays the depth
                    // title and only the colours change.
                    switch (currentIconState) {
                        case 0:
                            vhShareIcon.clearColorFilter();
                            vhShareDisplayName.setText(R.string.save_depth_title);
                            vhShareDisplayName.setTextColor(r.getColor(R.color.preview_bottom_textColor));
                            itemView.setEnabled(true);
                            break;
                        case 1:
                            vhShareIcon.setColorFilter(r.getColor(R.color.previewSavedButtonColor));
                            vhShareDisplayName.setText(R.string.preview_saving_btn_text);
                            vhShareDisplayName.setTextColor(r.getColor(R.color.previewSavedButtonColor));
                            itemView.setEnabled(false);
                            break;
                        case 2:
                            vhShareIcon.setColorFilter((int) ResourcesCompat.getColor(r,
                                    R.color.shareOverlayBorderColor_30, null), PorterDuff.Mode.SRC_IN);
                            vhShareDisplayName.setText(R.string.save_depth_title);
                            vhShareDisplayName.setTextColor(r.getColor(R.color.disable_textColor));
                            itemView.setEnabled(false);
                            break;
                        case -1:
                            throw new IllegalStateException("setButtonSavingDepthState: " + currentIconState);
                    }
                }
            }
            // the save entries keep their state-dependent titles
            if (lpType == 5 || lpType == 6) {
                return;
            }
            String title = item.getTitle();
            // A non-empty item title replaces the per-type title set above.
            if (!TextUtils.isEmpty(title)) {
                vhShareDisplayName.setText(title);
            }
        }
    }

    /**
     * Binds the single entry that opens a further list of options.
     */
    static final class MoreOptionsHolder extends BaseShareHolder {

        MoreOptionsHolder(View containerView, ItemListener listener, int imageWidth, boolean share) {
            super(containerView, listener, imageWidth, share);
        }

        private void dispatchList(List<OptionItem> list, Unit ignored) throws Exception {
            if (null != itemListener) {
                itemListener.onMoreOptionsSelected(list);
            }
        }

        public final void bindMoreOptions(List<OptionItem> moreList) {
            // A null or empty list binds nothing: no text, no icon and no click subscription.
            if (null == moreList || moreList.isEmpty()) {
                return;
            }
            Resources r = itemView.getContext().getResources();
            vhShareDisplayName.setText(r.getText(R.string.preview_more_options));
            vhShareIcon.setImageResource(R.drawable.ic_more_options);
            // Clicks report the list captured here, at most one per second.
            disposables.add(RxView.clicks(vhLayoutItem).throttleFirst(1L, TimeUnit.SECONDS)
                    .subscribe( (unit) -> dispatchList(moreList, unit) ));
        }
    }

    /**
     * Binds an installed-app entry from its ApplicationInfo.
     */
    static final class AppShareHolder extends BaseShareHolder {

        AppShareHolder(View containerView, ItemListener listener, int imageWidth, boolean share) {
            super(containerView, listener, imageWidth, share);
        }

        private void dispatchApp(AppOption<ApplicationInfo> app, Unit ignored) throws Exception {
            if (null != itemListener) {
                itemListener.onAppSelected(app);
            }
        }

        public final void bindApp(AppOption<ApplicationInfo> app) {
            // An app option without data is skipped entirely.
            if (null == app || null == app.getData()) {
                return;
            }
            ApplicationInfo ai = app.getData();
            Context context = itemView.getContext();
            // The label comes from the package manager; the icon comes from AppInfo.getAppIcon,
            // with the package manager's icon shown if that load fails.
            vhShareDisplayName.setText(ai.loadLabel(context.getPackageManager()));
            ((RequestBuilder) Glide.with(context).load(AppInfo.getAppIcon(context, ai.packageName))
                    .error(ai.loadIcon(context.getPackageManager())))
                    .apply(RequestOptions.circleCropTransform().format(DecodeFormat.PREFER_RGB_565))
                    .into(vhShareIcon);
            // App entries never show the premium badge; the app's lock state goes to setUnlocked
            // instead.
            vhShareImBadge.setVisibility(View.INVISIBLE);
            setUnlocked(!app.isLocked());
            disposables.add(RxView.clicks(vhLayoutItem).throttleFirst(1L, TimeUnit.SECONDS)
                    .subscribe( (unit) -> dispatchApp(app, unit) ));
        }
    }

    /**
     * Shared setup for all three holders; on the share-to sheet it hides names and tightens the
     * icon and badge spacing.
     */
    static class BaseShareHolder extends MixedOptionHolder {

        BaseShareHolder(View containerView, ItemListener listener, int imageWidth, boolean share) {
            super(containerView, listener, imageWidth);
            // Names are shown only on the more sheet.
            vhShareDisplayName.setVisibility(share ? View.GONE : View.VISIBLE);
            if (share) {
                if (vhShareIcon.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) vhShareIcon.getLayoutParams();
                    layoutParams.leftMargin = 0;
                    layoutParams.rightMargin = 0;
                    vhShareIcon.setLayoutParams(layoutParams);
                }
                // ConstraintLayout.LayoutParams extends MarginLayoutParams, so when this branch
                // runs, the next block edits the same params object as well.
                if(vhShareImBadge.getLayoutParams()  instanceof ConstraintLayout.LayoutParams) {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) vhShareImBadge.getLayoutParams();
                    Context context = LucidPixApplication.getAppContext();
                    layoutParams.dimensionRatio = context.getString(R.string.sheet_item_split_ratio_large);
                    vhShareImBadge.setLayoutParams(layoutParams);
                }
                // same start and end margin for the badge
                if (vhShareImBadge.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) vhShareImBadge.getLayoutParams();
                    Context context = LucidPixApplication.getAppContext();
                    layoutParams.leftMargin = context.getResources().getDimensionPixelOffset(R.dimen.sheet_act_item_badge_start_end_smaller);
                    layoutParams.rightMargin = context.getResources().getDimensionPixelOffset(R.dimen.sheet_act_item_badge_start_end_smaller);
                    vhShareImBadge.setLayoutParams(layoutParams);
                }
            }
        }
    }
}
