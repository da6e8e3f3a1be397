package com.selbelor.lucidpix.ui.preview.view.option;

/**
 * Contract of the option lists.
 */
public interface OptionContract {

    interface OptionPresenter {
    }
}
