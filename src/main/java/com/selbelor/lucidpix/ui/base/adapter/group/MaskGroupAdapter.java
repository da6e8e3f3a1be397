/*
 * Shows a list of masks in a RecyclerView, keeps one focused index, and passes holder events to an
 * outside SelectionListener through a single OnHolderListener that every holder shares. New lists
 * come in through updateMaskList, which tries to keep focus on the mask the callback reports as
 * current. Download progress and purchase state are written onto the mask objects, and then only
 * the affected row is rebound. release drops the list, so it has to be the last call, because
 * replaceMask, updateMaskList and onBindViewHolder read the list without a null check.
 */
package com.selbelor.lucidpix.ui.base.adapter.group;

import timber.log.Timber;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.billingmodule.billing.BillingManager;
import com.selbelor.lucidpix.model.mask.DownloadableMask;
import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.ui.base.BaseActivity;
import com.selbelor.lucidpix.ui.main.view.FrameGroupPicker;
import com.selbelor.util.StringUtils;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class MaskGroupAdapter extends RecyclerView.Adapter {
    /**
     * Told when focus moves, when a tap clears the selection and when a mask needing download is
     * chosen; it is also asked for the current mask during updateMaskList.
     */
    @Nullable
    public SelectionListener callback;

    /**
     * Notified once, after row 0 is first laid out, and then set to null.
     */
    @Nullable
    public LayoutListener listener;
    /**
     * One instance is shared by all holders and attached on bind; it is null after release.
     */
    private BaseGroupViewHolder.OnHolderListener holderListener;

    private int thumbSize;
    private RequestOptions requestOptions;
    /**
     * Fixed at construction and handed to every holder.
     */
    private Date createdDate;
    /**
     * Shared with every holder and cleared on release.
     */
    private CompositeDisposable disposables;

    private List<Mask<?>> masks = new ArrayList<>();

    /**
     * NO_POSITION (-1) means no mask is focused.
     */
    private int focusedIndex = RecyclerView.NO_POSITION;

    /**
     * Copied into each holder's proUnlocked on create and on bind, and in updatePurchaseLock it
     * clears the lock even without a purchase.
     */
    private boolean unlocked;

    public MaskGroupAdapter(Context context) {
        thumbSize = FrameGroupPicker.calculateItemWidth(context);
        requestOptions = FrameGroupPicker.createRoundedOptions(context);
        createdDate = new Date();
        disposables = new CompositeDisposable();

        callback = null;
        // Routes events from every holder back into this adapter's focus state and callback.
        holderListener = new BaseGroupViewHolder.OnHolderListener() {
            @Override
            public void onItemTapped() {
                if (callback != null) {
                    callback.onSelectionCleared();
                }
            }

            @Override
            public void onPositionSelected(int position) {
                Timber.d("BaseCallbackHolder.OnHolderListener [%d]", position);
                // changeMaskFocus ignores out-of-range positions, so a stale position from a
                // holder does nothing.
                changeMaskFocus(position);
            }

            // Only a remote mask that still needs downloading is passed on.
            @Override
            public void onMaskChosen(@NonNull Mask<?> mask, int position) {
                //double check, make sure that mask still needs downloading here
                if (callback != null && mask instanceof DownloadableMask && ((DownloadableMask) mask).needsDownload()) {
                    callback.onMaskApplied(mask, position);
                }
            }

            @Override
            public int getFocusPosition() {
                // Holders read the adapter's current focus through this.
                return focusedIndex;
            }
        };//end of holderListener
    }

    @Nullable
    public Mask<?> getMask(int position) {
        // Out-of-range positions such as NO_POSITION give null instead of an exception.
        if (position < 0 || position >= masks.size()) return null;
        return masks.get(position);
    }

    /**
     * Clears the holders' shared subscriptions and drops the list and every listener; afterwards
     * hasMasks and getItemCount treat the adapter as empty.
     */
    public void release() {
        if (disposables != null) {
            disposables.clear();
            disposables = null;
        }
        if (masks != null) {
            masks.clear();
            masks = null;
        }
        holderListener = null;
        callback = null;
        listener = null;
        requestOptions = null;
        createdDate = null;
    }

    public void replaceMask(int position, Mask<?> replace) {
        // An index past the end is logged and ignored; otherwise the item is swapped and only that
        // row is rebound.
        if (position >= masks.size()) {
            Timber.e(new Exception("replaceMask position is not correct!"));
            return;
        }
        masks.set(position, replace);
        notifyItemChanged(position);
    }

    /**
     * Uses dataSetIndex directly when the item there is remote and its id equals url; otherwise it
     * scans the list by id. Example: the group was switched, so index 5 is past a list of 3; the
     * scan finds url at 1, and row 1 gets the progress. When no item matches, nothing changes.
     */
    public void setDownloadProgress(int dataSetIndex, @NonNull String url, int progress) {
        Mask<?> maskItem = null;
        boolean needScan = true;
        if (dataSetIndex >= masks.size()) {
            //DataSet is changed by switching group
            Timber.d("Download position is not correct!");
        } else {
            maskItem = masks.get(dataSetIndex);
            if (maskItem.isRemote() && maskItem.getId().equals(url)) {
                needScan = false;
            }
        }

        //Need re-do scanning
        if (needScan) {
            // -1 stays when the scan finds no match.
            int pos = -1;
            int i = 0;
            if (hasMasks()) {
                // only non-null items are matched
                for (Mask anotherItem : masks) {
                    if (anotherItem != null) {
                        if (StringUtils.isEqualNonEmpty(url, anotherItem.getId())) {
                            pos = i;
                            break;
                        }
                    }
                    i++;
                }
            }

            //Both downloading-list and listItems are switched. So downloading can't apply.
            if (pos < 0) {
                Timber.d("Download position is not correct! DataSet is Changed by switch group.");
                return;
            } else {
                maskItem = masks.get(pos);
                dataSetIndex = pos;
                if (!maskItem.isRemote()) {
                    Timber.e(new Exception("Only remote mask can be downloaded!"), url);
                }
            }
        }

        ((DownloadableMask) maskItem).downloadProgress = progress;

        notifyItemChanged(dataSetIndex);
    }

    /**
     * @param isDownloaded true sets the progress to 100, false to 0
     */
    public void setDownloadState(int dataSetIndex, String url, boolean isDownloaded) {
        if (isDownloaded) {
            setDownloadProgress(dataSetIndex, url, 100);
        } else {
            setDownloadProgress(dataSetIndex, url, 0);
        }
    }

    /**
     * Finds the mask whose sku matches productId and sets lock state 0 when the product is
     * purchased or premium is unlocked, or 3 otherwise; only that row is rebound.
     */
    public void updatePurchaseLock(String productId) {
        int pos = -1;
        int i = 0;
        if (hasMasks()) {
            // only non-null items are counted
            for (Mask anotherItem : masks) {
                if (anotherItem != null) {
                    if (StringUtils.isEqualNonEmpty(productId, anotherItem.getSku())) {
                        pos = i;
                        break;
                    }
                    i++;
                }
            }
        }

        // The list may be empty or the sku may be missing; both leave every row untouched.
        if (!hasMasks() || pos < 0 || pos >= masks.size()) {
            return;
        }

        Mask<?> maskItem = masks.get(pos);
        if (maskItem == null) {
            return;
        }

        if (BillingManager.getInstance().isPurchased(productId) || unlocked) {
            maskItem.setLockState(0);
        } else {
            maskItem.setLockState(3);
        }

        notifyItemChanged(pos);
    }

    /**
     * A null or empty list is ignored and the current items stay. The current mask's id is read
     * before replacement so focus can follow it. Example: current id "a" lands at index 2 of the
     * new list, so changeMaskFocus(2) also tells the callback.
     */
    public void updateMaskList(List<? extends Mask<?>> maskList) {
        if (maskList == null || maskList.isEmpty()) return;

        String maskId = null;
        if (callback != null) {
            Mask<?> item = callback.getCurrentMask();
            if (item != null) {
                maskId = item.getId();
            }
        }

        // The contents are replaced and fully redrawn before focus is set again.
        if (!masks.isEmpty()) {
            masks.clear();
        }
        masks.addAll(maskList);
        notifyDataSetChanged();

        int newIndex = -1;
        if (!TextUtils.isEmpty(maskId)) {
            for (int i = 0; i < masks.size(); i++) {
                if (StringUtils.isEqualNonEmpty(masks.get(i).getId(), maskId)) {
                    newIndex = i;
                    break;
                }
            }
        }
        // The focused mask is gone from the new list, so focus becomes -1 without a callback.
        if (newIndex == RecyclerView.NO_POSITION) {
            Timber.d("updateMaskList newIndex [NO_POSITION]");
            if (hasMasks() && masks != null && focusedIndex >= 0 && focusedIndex < masks.size()) {
                // The old row is rebound so that its highlight is dropped.
                int oldIndex = focusedIndex;
                focusedIndex = newIndex;
                notifyItemChanged(oldIndex);
            } else {
                focusedIndex = newIndex;
            }
            return;
        }

        Timber.d("updateMaskList newIndex [%d]", newIndex);
        changeMaskFocus(newIndex);
    }

    /**
     * A full rebind lets every holder pick up the new flag in onBindViewHolder.
     */
    public void setPremiumUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
        notifyDataSetChanged();
    }

    /**
     * Returns the first index whose id equals url and focuses it, or -1 when the url is empty, the
     * list is released or no id matches.
     */
    public int selectMask(String url) {
        if (TextUtils.isEmpty(url)) return -1;
        if (masks == null) return -1;
        int position = -1;
        for (int i = 0; i < masks.size(); i++) {
            Mask item = masks.get(i);
            if (item == null || item.getId() == null) continue;
            if (item.getId().equals(url)) {
                position = i;
                changeMaskFocus(position);
                break;
            }
        }
        return position;
    }

    @Override
    public int getItemCount() {
        if (hasMasks()) {
            return masks.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final MaskViewHolder maskHolder = (MaskViewHolder) holder;

        if (holderListener != null && maskHolder.holderListener == null) {
            maskHolder.holderListener = holderListener;
            Timber.d("onBindViewHolder pos[%d] listener is Null[%b]",
                    maskHolder.position,
                    maskHolder.holderListener == null);
        }

        if (maskHolder.proUnlocked != unlocked) {
            maskHolder.proUnlocked = unlocked;
        }

        maskHolder.bind(position, masks.get(position));

        // The layout hook is registered only for row 0 and only while a listener is waiting.
        if (listener == null || position != 0) return;

        //Workaround to acquire the measurements of the first item.
        maskHolder.mItemRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Timber.d("mask.onItemViewCreated().removeOnGlobalLayoutListener;");
                maskHolder.mItemRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int w = maskHolder.mItemRoot.getWidth();
                int h = maskHolder.mItemRoot.getHeight();
                Timber.d("item.addOnGlobalLayoutListener index:%d; w:%d; h:%d", position, w, h);
                //Ensure focused item could be selected
                if (listener != null) {
                    listener.onLayout();
                    listener = null;
                }
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every holder shares the adapter's request options, disposables, creation date and thumb
        // size.
        final MaskViewHolder holder = new MaskViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.mask_group_item, parent, false),
                requestOptions,
                disposables,
                createdDate,
                thumbSize);
        holder.proUnlocked = unlocked;
        return holder;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        final MaskViewHolder h = (MaskViewHolder) holder;

        // The holder loses its listener only when it belongs to an inactive BaseActivity; other
        // contexts keep it.
        if (h.itemView.getContext() instanceof BaseActivity
                && !((BaseActivity) h.itemView.getContext()).isActive()) {
            h.holderListener = null;
        }

        super.onViewRecycled(h);
    }

    /**
     * The callback hears of the new selection before focusedIndex changes, and then the old and
     * new rows are both rebound; if they are the same row, it is rebound twice.
     */
    private void changeMaskFocus(int newPos) {
        if (!hasMasks() || newPos < 0 || newPos >= masks.size()) {
            Timber.d("Detected picker is empty or position is,not valid, so skip this changeMaskFocus()");
            return;
        }

        if (callback != null) {
            callback.onMaskSelected(masks.get(newPos), newPos);
        }

        int oldPos = focusedIndex;
        focusedIndex = newPos;
        notifyItemChanged(oldPos);
        notifyItemChanged(focusedIndex);
    }

    /**
     * Empties the list without notifying; the caller reports the removal.
     */
    public void clearMasks() {
        if (hasMasks()) {
            masks.clear();
        }
    }

    /**
     * Null-safe, so it stays usable after release.
     */
    private boolean hasMasks() {
        return masks != null && !masks.isEmpty();
    }

    /**
     * getCurrentMask is what lets updateMaskList keep focus across list changes.
     */
    public interface SelectionListener {
        void onSelectionCleared();

        void onMaskSelected(Mask<?> maskItem, int pos);

        void onMaskApplied(Mask<?> mask, int position);

        Mask<?> getCurrentMask();
    }

    static final class MaskViewHolder extends BaseMaskViewHolder {
        MaskViewHolder(View root, RequestOptions options, CompositeDisposable disposables, Date date, int size) {
            super(root, options, disposables, date, size);
        }
    }

    /**
     * Called at most once, when the first row has real measurements.
     */
    public interface LayoutListener {
        void onLayout();
    }
}
