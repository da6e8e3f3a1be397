/*
 * View contract with two calls: one shows a list of option items, the other switches a loading
 * state.
 */
package com.selbelor.lucidpix.ui.preview.view.option.mvpadapter;

import com.selbelor.lucidpix.ui.preview.view.option.item.OptionItem;

import java.util.List;

public interface OptionMvpView {
    void showOptions(List<OptionItem> options);

    void setLoading(boolean requestFlipPaused);
}
