package com.selbelor.lucidpix.ui.share2gallery.nextsheet;

import io.reactivex.disposables.CompositeDisposable;

import com.selbelor.lucidpix.data.repository.image.ImageShareApi;
import com.selbelor.lucidpix.ui.preview.view.option.item.OptionItem;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a sheet's options in two lists: the ones shown first (split, primary) and the ones behind
 * the group entries (more, secondary). The two names of each list are the same list.
 */
public abstract class ShareSheetBase<V extends NextSheetContract.SheetListener> {

    protected final List<OptionItem> splitItems = new ArrayList<>();
    protected final List<OptionItem> moreItems = new ArrayList<>();
    protected final List<OptionItem> primaryItems = splitItems;
    protected final List<OptionItem> secondaryItems = moreItems;

    /** Which page of the share-grid sheet is shown; 0 is the first. */
    protected int sheetIndex;
    /** 0 while the older sheet shows the share options, otherwise the more options. */
    protected int sheetMode;

    protected V listener;

    /**
     * The lists are filled from the options the subclasses are given; the sources handed in are not read.
     */
    protected ShareSheetBase(CompositeDisposable disposables, SchedulerProvider schedulerProvider,
                             ImageShareApi imageShareApi) {
    }

    public void setListener(V listener) {
        this.listener = listener;
    }

    /**
     * Enabled items go to target; the options inside each group go to the more list.
     */
    protected void distributeItems(List<OptionItem> items, List<OptionItem> target) {
        for (OptionItem item : items) {
            if (item == null || !item.isEnabled()) {
                continue;
            }
            target.add(item);
            if (item instanceof OptionItem.ListOption && ((OptionItem.ListOption) item).getOptions() != null) {
                for (OptionItem option : ((OptionItem.ListOption) item).getOptions()) {
                    if (option != null && option.isEnabled()) {
                        moreItems.add(option);
                    }
                }
            }
        }
        onItemsChanged(target);
    }

    /**
     * The older sheet's form: like distributeItems, with the header items in front of the more list.
     */
    protected void populateItems(List<OptionItem> items, List<OptionItem> target) {
        distributeItems(items, target);
        if (!secondaryItems.isEmpty()) {
            List<OptionItem> header = new ArrayList<>();
            addHeaderItems(header);
            secondaryItems.addAll(0, header);
        }
    }

    protected void addHeaderItems(List<OptionItem> optionList) {
    }

    void onItemsChanged(List<OptionItem> items) {
    }
}
