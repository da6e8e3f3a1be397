/*
 * Holds the option items for the two share sheets and answers the adapter's count, type and item
 * queries per container id. The share-to container reads from splitItems; any other id reads from
 * moreItems. setItems clears both lists, refills them, and notifies the listener only when at
 * least one list ends up non-empty.
 */
package com.selbelor.lucidpix.ui.share2gallery.nextsheet;

import java.util.List;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.image.ImageShareApi;
import com.selbelor.lucidpix.ui.preview.view.option.item.OptionItem;
import com.selbelor.lucidpix.ui.preview.view.option.shortcut.AppOption;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

public final class ShareOptionsStore<V extends NextSheetContract.SheetListener>
        extends ShareSheetBase<V> implements NextSheetContract.Presenter.OptionSource<V> {

    public ShareOptionsStore(io.reactivex.disposables.CompositeDisposable subscriber,
                      SchedulerProvider provider,
                      ImageShareApi imageShareApi) {
        super(subscriber, provider, imageShareApi);
    }

    private static boolean isSplitSheet(int containerId) {
        return containerId == R.id.split_vg_share_to;
    }

    @Override
    public final int getCount(int containerId) {
        return (isSplitSheet(containerId)) ? splitItems.size() : moreItems.size();
    }

    @Override
    public final int getItemType(int containerId, int pos) {
        // The returned values must match the holder choice in the adapter's onCreateViewHolder.
        OptionItem obj;
        if (isSplitSheet(containerId)) {
            obj = splitItems.get(pos);
        } else {
            obj = moreItems.get(pos);
        }
        if (obj instanceof OptionItem.ActionOption) {
            return ((OptionItem.ActionOption) obj).getType();
        } else if (obj instanceof OptionItem.ListOption) {
            // view type of the more-options entry
            return 8;
        } else if (obj instanceof AppOption) {
            // view type of app entries
            return Integer.MAX_VALUE;
        }
        // Any other item kind has no holder, so it fails here instead of binding wrongly.
        throw new RuntimeException("DataModel is Unexpected.");
    }

    @Override
    final void onItemsChanged(List<OptionItem> items) {}

    @Override
    public final OptionItem getItem(int containerId, int pos) {
        OptionItem obj;
        // pos must lie within the chosen list, or List.get throws.
        if (isSplitSheet(containerId)) {
            obj = splitItems.get(pos);
        } else {
            obj = moreItems.get(pos);
        }
        return obj;
    }

    @Override
    public final void setItems(List<OptionItem> items) {
        // Null or empty input keeps the current items and sends no notification.
        if (null == items || items.isEmpty()) {
            return;
        }
        // The sheet index is reset before the lists are refilled.
        this.sheetIndex = 0;
        this.splitItems.clear();
        this.moreItems.clear();
        distributeItems(items, this.splitItems);
        if (splitItems.isEmpty() && moreItems.isEmpty()) {
            return;
        }
        this.listener.onSheetChanged();
    }
}
