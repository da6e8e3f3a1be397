package com.selbelor.lucidpix.ui.preview.view.option.item;

import java.util.List;

/**
 * One entry of the share sheets: an action, a group that opens more options, or an app.
 */
public interface OptionItem {

    boolean isEnabled();

    boolean isGroup();

    String getTypeName();

    /**
     * The name shown under the icon; empty keeps the sheet's built-in name.
     */
    String getTitle();

    String getIconUrl();

    /**
     * Option that runs one action, identified by its int type code.
     */
    interface ActionOption extends OptionItem {
        int getType();

        /**
         * The older grid's name for the type code.
         */
        default int getActionId() {
            return getType();
        }

        String getLabel();
    }

    /**
     * Option that opens a nested list of options.
     */
    interface ListOption extends OptionItem {
        List<OptionItem> getOptions();

        /**
         * The older grid's name for the nested options.
         */
        default List<OptionItem> getItems() {
            return getOptions();
        }
    }
}
