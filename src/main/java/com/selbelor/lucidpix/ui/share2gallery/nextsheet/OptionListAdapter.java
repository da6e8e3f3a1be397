/*
 * Serves the share sheet's items to the grid adapter as one sequence: primaryItems first, then
 * secondaryItems. Each item is given a view type that the grid's onCreateViewHolder maps to a
 * holder. replaceItems resets the mode and refills the lists, then tells the listener that items
 * are loaded.
 */
package com.selbelor.lucidpix.ui.share2gallery.nextsheet;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.image.ImageShareApi;
import com.selbelor.lucidpix.ui.preview.view.option.item.OptionItem;
import com.selbelor.lucidpix.ui.preview.view.option.shortcut.AppOption;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import java.util.List;

public final class OptionListAdapter<V extends NextSheetContract.SheetListener> extends ShareSheetBase<V>
        implements NextSheetContract.Presenter.DataSource<V> {

    public OptionListAdapter(io.reactivex.disposables.CompositeDisposable disposables,
                             SchedulerProvider schedulerProvider,
                             ImageShareApi api) {
        super(disposables, schedulerProvider, api);
    }

    @Override
    protected void addHeaderItems(List<OptionItem> optionList) {
        // The divider label depends on the current sheet mode
        optionList.add(new DividerItem(LucidPixApplication.getAppContext()
                .getString(sheetMode == 0
                        ? R.string.share_divider_text : R.string.preview_more_options)));
    }

    @Override
    public int getTotalCount() {
        return primaryItems.size() + secondaryItems.size();
    }

    @Override
    public OptionItem getItemAt(int position) {

        // Positions past primaryItems continue into secondaryItems; for example, with 3 primary
        // and 5 secondary items, position 4 returns secondary item 1, and a position of 8 or more
        // fails inside the list lookup.
        return position < primaryItems.size()
               ? primaryItems.get(position)
               : secondaryItems.get(position - primaryItems.size());
    }

    @Override
    public int getViewTypeAt(int position) {
        OptionItem dataModel =
                position < primaryItems.size() ? primaryItems.get(position)
                        : secondaryItems.get(position - primaryItems.size());

        // An action item's view type is its action id, so an action id equal to 8, 1024 or
        // Integer.MAX_VALUE would be given the more-options, divider or app holder.
        if (dataModel instanceof OptionItem.ActionOption) {
            return ((OptionItem.ActionOption) dataModel).getActionId();
        } else if (dataModel instanceof OptionItem.ListOption){
            // more options entry
            return 8;
        } else if (dataModel instanceof AppOption) {
            // app entry
            return Integer.MAX_VALUE;
        } else if (dataModel instanceof PreviewOptionItem.LabeledShareOption) {
            // divider
            return 1024;
        }

        throw new RuntimeException("DataModel is Unexpected.");
    }

    /*
     * Replace [OptionItems]
     */
    @Override
    public void replaceItems(List<OptionItem> optionList) {
        if (optionList == null || optionList.isEmpty()) {
            return;
        }
        // Mode returns to 0 and both lists are cleared before populateItems refills them, so old
        // items never mix with the new ones.
        this.sheetMode = 0;
        primaryItems.clear();
        secondaryItems.clear();
        this.populateItems(optionList, primaryItems);
        // onItemsLoaded fires only when population left at least one item; a null or empty input
        // returns earlier and keeps the old items.
        if (primaryItems.isEmpty() && secondaryItems.isEmpty()) {
            return;
        }
        listener.onItemsLoaded();
    }

}
