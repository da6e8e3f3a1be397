package com.selbelor.lucidpix.ui.editor.filter;

/**
 * Contract of the filter panel: the view is told which filter was chosen.
 */
public interface FilterContract {

    interface FilterView {
        void onFilterSelected(FilterType filterType);
    }
}
