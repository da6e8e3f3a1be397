/*
 * Drives a RecyclerView picker that treats positions before dividerPosition as mask rows,
 * dividerPosition itself as the divider and later positions as group rows; getItemViewType picks
 * the row kind from that comparison alone, and onCreateViewHolder builds the matching holder. Rows
 * report back through one shared OnHolderListener, which moves the single focused position or
 * forwards events to the outside GroupPickListener. Download progress, lock state, group contents
 * and focus are changed in place on the items, and then the touched rows are rebound. All holders'
 * click subscriptions live in one CompositeDisposable that release() clears along with the items
 * and callbacks, after which the adapter reports zero items.
 */
package com.selbelor.lucidpix.ui.base.adapter.group;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jakewharton.rxbinding3.view.RxView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.billingmodule.billing.BillingManager;
import com.selbelor.lucidpix.model.mask.DownloadableMask;
import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.model.mask.MaskGroup;
import com.selbelor.lucidpix.model.mask.MaskHelper;
import com.selbelor.lucidpix.ui.base.BaseActivity;
import com.selbelor.lucidpix.ui.main.view.FrameGroupPicker;
import com.selbelor.util.StringUtils;
import logging.core.Logger;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import kotlin.Unit;

public final class ThreeDFrameGroupAdapter extends RecyclerView.Adapter {
    /**
     * Shared by all group and mask holders for their click subscriptions; release() clears and
     * drops it.
     */
    private CompositeDisposable disposables;
    /**
     * The list the rows show; callers assign it directly, and release() clears and nulls it.
     */
    public List<MaskHelper> items;
    private BaseGroupViewHolder.OnHolderListener holderListener;
    /**
     * Items index of the one focused mask row, or -1 for none; only changeItemFocus moves it to a
     * mask position.
     */
    private int focusPosition = -1;
    /**
     * Positions below this are mask rows, this one is the divider, and those above are group rows.
     * At the default -1 every row is a group row, and the replace and download methods reject
     * every position.
     */
    public int dividerPosition = -1;
    /**
     * Holds the item width from FrameGroupPicker.calculateItemWidth; each holder gets it as its
     * row width, and the divider gets a quarter of it.
     */
    private int requestOptions;
    /**
     * Glide options from FrameGroupPicker.createRoundedOptions, shared by the mask and group
     * holders for their images.
     */
    private RequestOptions thumbnailOptions;
    
    public ThreeDFrameGroupAdapter(final Context context) {
        this(context, (byte) 0);
    }
    
    private ThreeDFrameGroupAdapter(final Context context, final byte b) {
        this.requestOptions = FrameGroupPicker.calculateItemWidth(context);
        this.thumbnailOptions = FrameGroupPicker.createRoundedOptions(context);
        // createdDate is taken once here and handed to every mask holder the adapter creates.
        this.createdDate = new Date();

        this.disposables = new CompositeDisposable();
        this.listener = null;
        // One listener instance serves every row; onBindViewHolder attaches it to holders that
        // lack one.
        holderListener = new BaseGroupViewHolder.OnHolderListener() {
            @Override
            public final void onItemTapped() {
                if (listener != null) listener.onSelectionCleared();
            }

            @Override
            public final void onPositionSelected(int position) {
                Logger.debug("BaseCallbackHolder.OnHolderListener [%d]", position);

                // A tapped mask moves focus and notifies the listener; a tapped group only
                // notifies it (see changeItemFocus).
                ThreeDFrameGroupAdapter.this.changeItemFocus(position);
            }

            @Override
            public final void onMaskChosen(final Mask<?> mask, final int n) {
                // Only a DownloadableMask that still needs downloading reaches the listener. Any
                // other mask is silently ignored.
                if (listener != null && mask instanceof DownloadableMask && ((DownloadableMask) mask).needsDownload()) {
                    listener.onMaskFocused(mask, n);
                }
            }

            @Override
            public final int getFocusPosition() {
                return focusPosition;
            }
        };
    }
    
    /**
     * Fires once the first bound row at position 0 has been laid out, and is then set to null.
     */
    public LayoutCallback layoutCallback;
    private Date createdDate;

    private void reportUnexpectedModel(final BaseGroupViewHolder baseGroupViewHolder, final MaskHelper maskHelper) {
        // The Exception gives the log a stack trace at this call; it is called when a row's view
        // type and the model at its position disagree.
        Logger.error(new Exception("reportWrongModel"), "UnexpectedModel take viewHolder[%s], model.class[%s], dividerPosition[%d]", new Object[]{baseGroupViewHolder.getClass().getSimpleName(), (maskHelper == null) ? "null" : maskHelper.getClass().getSimpleName(), dividerPosition});
    }
    
    // Index among the masks only; other items are not counted.
    private int indexOfGroup(final String s) {
        if (!this.hasItems()) {
            return -1;
        }
        // Example: for items [group, maskA, maskB] where maskB's sku matches, this returns 1,
        // while maskB's items index is 2.
        int n = 0;
        for (final MaskHelper maskHelper : this.items) {
            if (maskHelper instanceof Mask) {
                if (StringUtils.isEqualNonEmpty(s, ((Mask)maskHelper).getSku())) {
                    return n;
                }
                ++n;
            }
        }
        return -1;
    }
    
    private boolean isFocusValid() {
        // Focus counts only while it indexes an existing item; after the list shrinks, an old
        // focusPosition fails this check.
        return this.items != null && this.focusPosition >= 0 && this.focusPosition < this.items.size();
    }
    
    /**
     * With masksOnly true only masks can match; with it false groups can match too. Returns the first
     * matching items index, or -1.
     */
    public final int indexOfItem(final String id, final boolean masksOnly) {
        if (this.items != null && !this.items.isEmpty()) {
            int index = 0;
            for (final MaskHelper maskHelper : this.items) {
                // A mask matches by id whatever masksOnly is; the flag only decides whether groups
                // may match too.
                if (maskHelper instanceof Mask && StringUtils.isEqualNonEmpty(((Mask)maskHelper).getId(), id)) {
                    return index;
                }
                if (!masksOnly && maskHelper instanceof MaskGroup && StringUtils.isEqualNonEmpty(((MaskGroup)maskHelper).getId(), id)) {
                    return index;
                }
                ++index;
            }
        }
        return -1;
    }
    
    public final void clearFocus() {
        if (this.hasItems() && this.isFocusValid()) {
            // The old position is saved first so the row that lost focus can be rebound and
            // redrawn without it.
            final int focusPosition = this.focusPosition;
            this.focusPosition = -1;
            this.notifyItemChanged(focusPosition);
        }
        else {
            // No items or a stale position: focus is just reset, since there is no row to rebind.
            this.focusPosition = -1;
        }
    }
    
    public final void changeItemFocus(final int position) {

        // Invalid positions are ignored, so callers may pass stale positions.
        if (this.items == null || this.items.isEmpty() || position < 0 || position >= this.items.size()) {

            Logger.debug("Detected picker is empty or position is,not valid, so skip this changeMaskFocus()");
            return;
        }

        Logger.debug("changeItemFocus holder.src is [%s]", this.items.get(position).getClass().getSimpleName());
        if (this.items.get(position) instanceof Mask) {

            // The listener hears of the selection before focus moves. The old and the new focus
            // rows are both rebound; moving focus from 2 to 5 rebinds rows 2 and 5.
            if (this.listener != null) this.listener.onMaskSelected((Mask) this.items.get(position), position);
            final int focusPosition = this.focusPosition;
            this.focusPosition = position;
            this.notifyItemChanged(focusPosition);
            this.notifyItemChanged(this.focusPosition);
        } else if (this.items.get(position) instanceof MaskGroup) {

            // Groups never take focus, so focusPosition stays as it was.
            if (listener != null) listener.onGroupFocused((MaskGroup) this.items.get(position), position);
        }
    }
    
    public final void replaceGroupMask(final int position, final Mask<?> mask) {
        // Only mask slots, which lie below the divider, can be replaced, and only by a mask with
        // the same id as the one already there.
        if (position >= this.dividerPosition) {
            Logger.error(new Exception("replaceGroupMask position is not correct!"));
            return;
        }
        if (!(items.get(position) instanceof Mask)) {
            Logger.error(new Exception("replaceGroupMask position is not correct!: Not IMask instance;"));
            return;
        }
        if (!TextUtils.equals(((Mask)items.get(position)).getId(), mask.getId())) {
            Logger.error(new Exception("replaceGroupMask position is not correct!: IMask not matched;"));
            return;
        }
        // The list entry is swapped in place, so the row must be rebound to show it.
        items.set(position, mask);
        this.notifyItemChanged(position);
    }
    
    public final void updateDownloadProgress(final int position, final String maskId, final int progress) {
        // lookUp says whether to find the mask by id instead of trusting position; target is the
        // row to rebind.
        boolean lookUp = true;
        Mask mask = null;
        int target = position;
        // The mask at position is used only if it is remote and its id equals maskId. Otherwise it is
        // looked up by id as a fallback.
        if (position >= this.dividerPosition) {
            // A position at or past the divider ends in the early return below, which tests
            // position again, so nothing is stored.
            Logger.debug("Download position is not correct!");
        }
        else {
            lookUp = false;
            // A non-mask item below the divider leaves mask null and lookUp false, so nothing is
            // updated.
            if (this.items.get(position) instanceof Mask) {
                mask = (Mask)this.items.get(position);
                if (!mask.isRemote() || !StringUtils.isEqualNonEmpty(mask.getId(), maskId)) {
                    lookUp = true;
                }
            }
        }
        if (lookUp) {
            // Example: position 1 holds a local mask but the download is for the id at index 2;
            // the lookup finds 2, and that row is rebound instead.
            final int index = this.indexOfItem(maskId, true);
            if (index < 0 || position >= this.dividerPosition) {
                Logger.error(new Exception("Download position is not correct!"), maskId);
                return;
            }
            if (this.items.get(index) instanceof Mask) {
                mask = (Mask)this.items.get(index);
                target = index;
                // A non-remote match is only logged; it is still updated below if it is a
                // DownloadableMask.
                if (!mask.isRemote()) {
                    Logger.error(new Exception("Only remote mask can be downloaded!"), maskId);
                }
            }
        }
        // Progress is stored only for a DownloadableMask while position is still a mask slot, and the
        // row holding that mask is the one rebound.
        if (position < this.dividerPosition && mask instanceof DownloadableMask) {
            ((DownloadableMask)mask).downloadProgress = progress;
            this.notifyItemChanged(target);
        }
    }
    
    public final void setDownloadComplete(final int position, final String maskId, final boolean downloaded) {
        if (position >= this.dividerPosition) {
            Logger.error(new Exception("replaceGroupMask position is not correct!"));
            return;
        }
        // The result is sent as progress: 100 when downloaded, and 0 for any other outcome.
        if (downloaded) {
            this.updateDownloadProgress(position, maskId, 100);
            return;
        }
        this.updateDownloadProgress(position, maskId, 0);
    }
    
    public final void updateLockState(final String s) {
        // indexOfGroup counts masks only, and that count is used here as the items index.
        final int indexOfGroup = this.indexOfGroup(s);
        if (this.hasItems() && indexOfGroup >= 0 && indexOfGroup < this.items.size()) {
            if (!(this.items.get(indexOfGroup) instanceof Mask)) {
                return;
            }
            final Mask mask = (Mask)this.items.get(indexOfGroup);
            // Lock state 3 applies only when the sku is not purchased and unlocking is not
            // allowed; an unpurchased sku with unlockAllowed true still gets 0.
            if (!BillingManager.getInstance().isPurchased(s) && !this.unlockAllowed) {
                mask.setLockState(3);
            }
            else {
                mask.setLockState(0);
            }
            this.notifyItemChanged(indexOfGroup);
        }
    }
    
    /**
     * Applies to all mask rows at once; onBindViewHolder copies it into each mask holder.
     */
    private boolean unlockAllowed;
    
    public final void setUnlockAllowed(final boolean unlockAllowed) {
        this.unlockAllowed = unlockAllowed;
        // Every row is rebound so that each mask holder picks up the new flag on its next bind.
        this.notifyDataSetChanged();
    }
    
    /**
     * groupPosition is the items index of a group and index is a slot in that group's masks.
     * Returns false and changes nothing when groupPosition is not a group or index is out of range.
     */
    public final boolean updateMaskInGroup(final int groupPosition, final int index, final Mask<?> mask) {
        if (this.items != null && this.items.size() > groupPosition) {
            MaskGroup group;
            if (groupPosition >= 0 && this.items.get(groupPosition) instanceof MaskGroup) {
                group = ((MaskGroup) this.items.get(groupPosition));
            } else {
                group = null;
            }
            if (group != null) {
                Logger.debug("group.dl.updateMaskMute tmpGroup.name [%s];", group.getId());
                final List<Mask> masks = group.getMasks();
                // Only the group's own mask list changes; the group row at groupPosition is then
                // rebound.
                if (masks != null && !masks.isEmpty() && masks.size() > index) {
                    masks.set(index, (Mask) mask);
                    this.notifyItemChanged(groupPosition);
                    return true;
                }
            }
        }
        return false;
    }
    
    public final void refreshFocus() {
        // The listener's current mask decides: the focused row is redrawn if it still holds that
        // mask's id, otherwise focus is cleared.
        final String currentFocusedId = this.currentFocusedId();
        if (this.hasItems() && this.isFocusValid()) {
            // A focused item that is not a mask is left alone.
            if (this.items.get(this.focusPosition) instanceof Mask) {
                if (StringUtils.isEqualNonEmpty(((Mask)this.items.get(this.focusPosition)).getId(), currentFocusedId)) {
                    this.notifyItemChanged(this.focusPosition);
                }
                else {
                    this.clearFocus();
                }
            }
        }
        else {
            // Stale or missing focus is reset without any rebind.
            this.focusPosition = -1;
        }
    }
    
    public final boolean containsGroup(final String productId) {
        // Matches by sku, not by id (see indexOfGroup).
        return -1 != this.indexOfGroup(productId);
    }
    
    // Focuses the group that contains the mask with the given id.
    public final int focusNestedMask(String maskId) {
        int groupPosition = -1;
        if (this.hasItems() && !TextUtils.isEmpty(maskId)) {
        // Only group items are searched, each group's masks in order; the labelled break stops at
        // the first group that holds the id. If the id sits in the group at index 6, this calls
        // changeItemFocus(6) and returns 6.
        l1:
            for (int position = 0; position < this.items.size(); position++) {
                if (!(this.items.get(position) instanceof Mask) && this.items.get(position) instanceof MaskGroup) {
                    final List<Mask> masks = ((MaskGroup) this.items.get(position)).getMasks();
                    if (masks != null && !masks.isEmpty()) {
                        for (final Mask mask : masks) {
                            if (mask != null && StringUtils.isEqualNonEmpty(maskId, mask.getId())) {
                                groupPosition = position;
                                break l1;
                            }
                        }
                    }
                }
            }
        }
        if (groupPosition == -1) {
            return -1;
        }
        // changeItemFocus on a group only sends onGroupFocused; focusPosition is unchanged.
        this.changeItemFocus(groupPosition);
        return groupPosition;
    }
    
    public final boolean hasItems() {
        return this.items != null && !this.items.isEmpty();
    }
    
    public final String currentFocusedId() {
        // The id comes from the listener, not from focusPosition; it is null when there is no
        // listener or no current mask.
        String id = null;
        if (this.listener != null) {
            final Mask currentMask = this.listener.getCurrentMask();
            if (currentMask != null) {
                id = currentMask.getId();
            }
        }
        return id;
    }
    
    public final void release() {
        // Clearing the container disposes every holder's click subscription, so bound rows stop
        // reporting clicks.
        if (this.disposables != null) {
            this.disposables.clear();
            this.disposables = null;
        }
        if (this.items != null) {
            this.items.clear();
            this.items = null;
        }
        // After this getItemCount returns 0, and holders bound later get no listener.
        this.holderListener = null;
        this.listener = null;
        this.layoutCallback = null;
        this.thumbnailOptions = null;
        this.createdDate = null;
    }
    
    /**
     * Outside receiver of row events; every call on it is guarded by a null check.
     */
    public GroupPickListener listener;
    
    public interface LayoutCallback
    {
        void onLayoutDone();
    }
    
    @Override
    public final int getItemCount() {
        if (this.hasItems()) {
            return this.items.size();
        }
        return 0;
    }
    
    // Masks come before the divider, groups after it.
    @Override
    public final int getItemViewType(final int position) {
        // Example: with dividerPosition 3, rows 0 to 2 are type 1 (mask), row 3 is type 2
        // (divider), and rows 4 and up are type 0 (group).
        if (position < this.dividerPosition) {
            return 1;
        }
        if (position == this.dividerPosition) {
            return 2;
        }
        return 0;
    }
    
    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final BaseGroupViewHolder baseGroupViewHolder = (BaseGroupViewHolder) viewHolder;
        // The shared listener is attached once per holder and never to the divider; a holder whose
        // listener was dropped in onViewRecycled gets it back here.
        if (this.holderListener != null && baseGroupViewHolder.holderListener == null && !(baseGroupViewHolder instanceof DivViewHolder)) {
            baseGroupViewHolder.holderListener = this.holderListener;
            Logger.debug("onBindViewHolder pos[%d] listener is Null[%b]", baseGroupViewHolder.position, baseGroupViewHolder.holderListener == null);
        }
        // The holder type follows the position's view type and the model is checked against it; on
        // a mismatch the error is only logged and the row is not rebound.
        if (baseGroupViewHolder instanceof GroupViewHolder) {
            final MaskHelper maskHelper = this.items.get(position);
            if (maskHelper instanceof MaskGroup) {
                ((GroupViewHolder)baseGroupViewHolder).bindGroup(position, (MaskGroup<?>) maskHelper);
            }
            else {
                this.reportUnexpectedModel(baseGroupViewHolder, maskHelper);
            }
        }
        else if (baseGroupViewHolder instanceof MaskItemViewHolder) {
            final MaskItemViewHolder maskItemViewHolder = (MaskItemViewHolder)baseGroupViewHolder;
            // Mask holders copy unlockAllowed on each bind, so a change made after a holder was
            // created still reaches it.
            if (maskItemViewHolder.proUnlocked != this.unlockAllowed) {
                maskItemViewHolder.proUnlocked = this.unlockAllowed;
            }
            final MaskHelper maskHelper2 = this.items.get(position);
            if (maskHelper2 instanceof Mask) {
                maskItemViewHolder.bind(position, (Mask<?>)maskHelper2);
            }
            else {
                this.reportUnexpectedModel(baseGroupViewHolder, maskHelper2);
            }
        }
        else {
            // Divider rows only record their position.
            baseGroupViewHolder.bindPosition(position);
        }
        // Only a non-divider row at position 0 arms the one-shot layout callback.
        if (this.layoutCallback != null && position == 0 && !(baseGroupViewHolder instanceof DivViewHolder)) {
            final View itemView = baseGroupViewHolder.itemView;
            itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout() {
                    Logger.debug("group.onItemViewCreated().removeOnGlobalLayoutListener;");
                    // The listener removes itself on the first layout; since layoutCallback is
                    // nulled after it fires, repeated binds of position 0 before layout still call
                    // onLayoutDone once.
                    itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (layoutCallback != null) {
                        layoutCallback.onLayoutDone();
                        layoutCallback = null;
                    }
                }
            });
        }
    }
    
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        switch (viewType) {
            // Type 2, the divider, and any unknown type build a DivViewHolder.
            default: {
                return new DivViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mask_divider, viewGroup, false), this.requestOptions);
            }
            case 1: {
                // Mask and group rows inflate the same layout; mask holders also get createdDate
                // and start with the current unlock flag.
                final MaskItemViewHolder maskItemViewHolder = new MaskItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mask_group_item, viewGroup, false), this.thumbnailOptions, this.disposables, this.createdDate, this.requestOptions);
                maskItemViewHolder.proUnlocked = this.unlockAllowed;
                return maskItemViewHolder;
            }
            case 0: {
                return new GroupViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mask_group_item, viewGroup, false), this.thumbnailOptions, this.disposables, this.requestOptions);
            }
        }
    }
    
    @Override
    public final void onViewRecycled(final RecyclerView.ViewHolder viewHolder) {
        final BaseGroupViewHolder baseGroupViewHolder = (BaseGroupViewHolder) viewHolder;
        // The listener is detached only when the hosting BaseActivity reports it is not active, so
        // recycled rows stop calling into the adapter; the next bind reattaches it.
        if (baseGroupViewHolder.itemView.getContext() instanceof BaseActivity && !((BaseActivity)baseGroupViewHolder.itemView.getContext()).isActive()) {
            baseGroupViewHolder.holderListener = null;
            Logger.debug("onViewRecycled pos[%d] listener is Null[%b]", baseGroupViewHolder.position, baseGroupViewHolder.holderListener == null);
        }
        super.onViewRecycled(baseGroupViewHolder);
    }
    
    /**
     * Mask row holder; all of its behaviour comes from BaseMaskViewHolder.
     */
    static final class MaskItemViewHolder extends BaseMaskViewHolder
    {
        MaskItemViewHolder(final View view, final RequestOptions requestOptions, final CompositeDisposable b, final Date date, final int n) {
            super(view, requestOptions, b, date, n);
        }
    }
    
    /**
     * Callbacks the adapter raises: onGroupFocused for a chosen group and onMaskFocused for a mask
     * that still needs a download, plus the inherited onMaskSelected, onSelectionCleared and
     * getCurrentMask.
     */
    public interface GroupPickListener extends MaskGroupAdapter.SelectionListener
    {
        void onGroupFocused(final MaskGroup<?> p0, final int p1);
        
        void onMaskFocused(final Mask<?> p0, final int p1);
    }
    
    static class DivViewHolder extends BaseGroupViewHolder
    {
        @BindView(R.id.mask_container)
        ConstraintLayout mLayoutItem;
        
        /**
         * n is the item width, and the divider takes a quarter of it, so n 400 gives a width of
         * 100; a non-positive n keeps the layout's own width.
         */
        DivViewHolder(final View view, final int n) {
            super(view);
            ButterKnife.bind(this, view);
            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.mLayoutItem.getLayoutParams();
            if (n > 0) {
                layoutParams.width = n / 4;
            }
            this.mLayoutItem.setLayoutParams(layoutParams);
        }
    }
    
    static class GroupViewHolder extends BaseGroupViewHolder
    {
        /**
         * Shared Glide options, used for both the template background and the group thumbnail.
         */
        RequestOptions requestOptions;
        private CompositeDisposable disposables;
        /**
         * This holder's current click subscription, kept so the next bind can remove it from the
         * shared container.
         */
        private Disposable clickDisposable;
        @BindView(R.id.item_container)
        ConstraintLayout mItemRoot;
        @BindView(R.id.mask_layout)
        ConstraintLayout mLayoutItem;
        @BindView(R.id.item_mask)
        ImageView mImgVwMask;
        @BindView(R.id.item_download_background)
        View mDownloadBg;
        @BindView(R.id.item_download)
        ImageView mDownloadView;
        @BindView(R.id.item_download_progress)
        DonutProgress mDownloadProgress;
        @BindView(R.id.item_badge)
        ImageView mVwItemBadge;
        @BindView(R.id.mask_layout_shadow)
        ConstraintLayout mHintContainer;
        @BindView(R.id.mask_name)
        TextView mTxtVwMaskName;
        @BindView(R.id.item_cover)
        View itemCover;
        @BindView(R.id.lock_date_layout)
        View itemLockTimeLayout;
        @BindView(R.id.lock_month)
        TextView itemLockMonth;
        @BindView(R.id.lock_date)
        TextView itemLockDate;
        @BindView(R.id.text_pill)
        TextView itemFeature;
        
        GroupViewHolder(final View view, final RequestOptions requestOptions, final CompositeDisposable disposables, final int width) {
            super(view);
            ButterKnife.bind(this, view);
            this.requestOptions = requestOptions;
            this.disposables = disposables;
            // Every group row gets the same width, the adapter's item width.
            final ViewGroup.LayoutParams layoutParams = this.mLayoutItem.getLayoutParams();
            layoutParams.width = width;
            this.mLayoutItem.setLayoutParams(layoutParams);
            // The template background is loaded once per holder and set as the image view's
            // background, so the thumbnail loaded in bindGroup draws over it.
            Glide.with(this.mImgVwMask.getContext()).asBitmap().load(Integer.valueOf(R.drawable.template_bg)).apply(requestOptions).into(new CustomTarget() {
                @Override
                public final void onResourceReady(final Object resource, final Transition transition) {
                    final Bitmap resource2 = (Bitmap) resource;
                    mImgVwMask.setBackground(new BitmapDrawable(GroupViewHolder.this.mImgVwMask.getContext().getResources(), resource2));
                }
                
                @Override
                public final void onLoadCleared(final Drawable drawable) {
                }
            });
            // The feature pill never shows on group rows.
            this.itemFeature.setVisibility(View.GONE);
        }
        
        /**
         * The throws clause matches the RxJava consumer that the click subscription calls.
         */
        private void onItemClick(final int position, final Unit unit) throws Exception {
            if (this.holderListener != null) {
                this.holderListener.onPositionSelected(position);
            }
        }
        
        final void bindGroup(final int position, final MaskGroup<?> maskGroup) {
            super.bindPosition(position);
            Glide.with(this.mImgVwMask.getContext()).load(maskGroup.getThumbnail()).apply(this.requestOptions).into(this.mImgVwMask);
            // Group rows never show the download widgets; invisible (4) keeps their space in the
            // layout.
            this.mDownloadBg.setVisibility(4);
            this.mDownloadView.setVisibility(4);
            this.mDownloadProgress.setVisibility(4);
            final GroupViewHolder groupViewHolder = this;
            // Each bind replaces this holder's previous subscription in the adapter's shared
            // container, which release() handles. The click reports the position captured at this
            // bind.
            if (this.clickDisposable != null) {
                this.disposables.remove(this.clickDisposable);
            }
            // throttleFirst passes only the first click in each one-second window, so two taps 300
            // ms apart select once.
            this.clickDisposable = RxView.clicks(this.mItemRoot).throttleFirst(1L, TimeUnit.SECONDS).subscribe(unit -> groupViewHolder.onItemClick(position, unit));
            this.disposables.add(this.clickDisposable);
            String title = maskGroup.getName();
            // A null or empty title clears the text view.
            if (title != null && !title.isEmpty()) {
                groupViewHolder.mTxtVwMaskName.setText(title);
            } else {
                groupViewHolder.mTxtVwMaskName.setText("");
            }
            // Cover and lock-date views are always hidden on group rows.
            groupViewHolder.itemCover.setVisibility(View.GONE);
            groupViewHolder.itemLockTimeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Marker type for divider entries in the item list; DividerItemImpl implements it.
     */
    interface DividerItem extends MaskHelper {}
}
