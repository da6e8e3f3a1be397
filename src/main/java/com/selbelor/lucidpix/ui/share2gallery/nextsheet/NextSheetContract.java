package com.selbelor.lucidpix.ui.share2gallery.nextsheet;

import com.selbelor.lucidpix.ui.preview.view.option.item.OptionItem;

import java.util.List;

/**
 * Contract between the next sheet, its option grids and the option sources behind them.
 */
public interface NextSheetContract {

    /**
     * Told when a source's items change, so the grids can be redrawn.
     */
    interface SheetListener {
        /**
         * The share-grid source has new items.
         */
        void onSheetChanged();

        /**
         * The older list source has new items.
         */
        void onItemsLoaded();
    }

    interface Presenter {

        /**
         * Items per container: the share-to container and the other one.
         */
        interface OptionSource<V extends SheetListener> {
            int getCount(int containerId);

            int getItemType(int containerId, int pos);

            OptionItem getItem(int containerId, int pos);

            void setItems(List<OptionItem> items);
        }

        /**
         * Items in one position space.
         */
        interface DataSource<V extends SheetListener> {
            int getTotalCount();

            OptionItem getItemAt(int position);

            int getViewTypeAt(int position);

            void replaceItems(List<OptionItem> optionList);
        }
    }
}
