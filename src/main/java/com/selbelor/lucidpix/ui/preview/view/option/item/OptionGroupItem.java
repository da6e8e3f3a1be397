/*
 * Option item that holds a nested list of other option items: it always reports itself as a group
 * and returns its list as given.
 */
package com.selbelor.lucidpix.ui.preview.view.option.item;

import java.util.List;

public final class OptionGroupItem extends OptionItemBase implements OptionItem.ListOption {

    String label;
    List<OptionItem> options;

    public OptionGroupItem(boolean enabled, String typeName, String displayName, String label, List<OptionItem> options) {
        super(enabled, typeName, displayName);
        this.label = label;
        this.options = options;
    }

    @Override
    public final boolean isGroup() {
        return true;
    }

    @Override
    public final String getTypeName() {
        // Returns a fixed string whatever typeName the constructor received.
        return "TYPE_MORE_OPTIONS";
    }

    @Override
    public final List<OptionItem> getOptions() {
        return options;
    }

}
