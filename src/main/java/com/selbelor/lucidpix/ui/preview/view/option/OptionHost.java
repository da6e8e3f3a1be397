package com.selbelor.lucidpix.ui.preview.view.option;

/**
 * An option grid whose items depend on state outside it (saving, premium) and can be redrawn.
 */
public interface OptionHost {

    void notifyPendingItems();
}
