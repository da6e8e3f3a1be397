/*
 * Item-selection callback, plus the host's checks (can handle, is premium) and its action
 * callback.
 */
package com.selbelor.lucidpix.ui.preview.view.simpleflow;

public interface SimpleFlowCallbacks {

    interface ItemSelectListener {

        void onSelect(int actionType);
    }

    interface ActionCallbacks {

        boolean canHandle();

        boolean isPremium();

        void onAction(int actionType);
    }
}
