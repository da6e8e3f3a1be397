/*
 * Leaf option item with a label and an integer type code. It never reports itself as a group, and
 * it exposes both values through the action-option interface.
 */
package com.selbelor.lucidpix.ui.preview.view.option.item;

public final class SingleOptionItem extends OptionItemBase implements OptionItem.ActionOption {

    String label;
    /**
     * Fixed at construction; getType returns it unchanged.
     */
    private final int type;

    public SingleOptionItem(boolean enabled, String typeName, String displayName, String label, int type) {
        super(enabled, typeName, displayName);
        this.label = label;
        this.type = type;
    }

    @Override
    public final boolean isGroup() {
        return false;
    }

    @Override
    public final int getType() {
        return type;
    }

    @Override
    public final String getLabel() {
        return label;
    }
}
