/*
 * An option that is always enabled, never a group and has no icon. It carries only a label, which
 * also serves as its title. The constant type key "TYPE_DIVIDER" lets a sheet tell dividers apart
 * from real options.
 */
package com.selbelor.lucidpix.ui.share2gallery.nextsheet;

/**
 * A labelled divider between the option groups of a sheet.
 */
public final class DividerItem implements PreviewOptionItem.LabeledShareOption {

    private final String label;

    public DividerItem(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public String getTypeName() {
        return "TYPE_DIVIDER";
    }

    @Override
    public String getTitle() {
        return label;
    }

    @Override
    public String getIconUrl() {
        return null;
    }
}
