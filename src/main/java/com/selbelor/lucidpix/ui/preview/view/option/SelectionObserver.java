package com.selbelor.lucidpix.ui.preview.view.option;

/**
 * The older option grid's way of being told that selection or lock state changed.
 */
public interface SelectionObserver {

    void notifySelectionChanged();
}
