package com.selbelor.lucidpix.ui.preview.view.simpleflow;

import com.selbelor.lucidpix.ui.editor.filter.FilterContract;

/**
 * Contract of the simple flow: the picker's host handles its actions and the filter chosen after
 * the filter action.
 */
public interface SimpleFlowContract {

    /** The picker's action type that opens the filter choice. */
    int ACTION_FILTER = 1;

    interface ActionListener extends SimpleFlowPickerAdapter.ActionListener, FilterContract.FilterView {
    }
}
