/*
 * Stores three values fixed at construction and returns them from the OptionItem getters;
 * subclasses still supply isGroup. The icon URL is always null here. toString joins the type key
 * and the name, so type "save" named "Save" prints as save[Save].
 */
package com.selbelor.lucidpix.ui.preview.view.option.item;

/**
 * State shared by the option items: whether the option is offered, its type key and its name.
 */
public abstract class OptionItemBase implements OptionItem {

    protected final boolean enabled;
    protected final String typeName;
    protected final String displayName;

    protected OptionItemBase(boolean enabled, String typeName, String displayName) {
        this.enabled = enabled;
        this.typeName = typeName;
        this.displayName = displayName;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public String getTitle() {
        return displayName;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public String toString() {
        // Calls getTypeName() so a subclass override shows up here, while displayName is read from
        // the field directly.
        return getTypeName() + "[" + displayName + "]";
    }
}
