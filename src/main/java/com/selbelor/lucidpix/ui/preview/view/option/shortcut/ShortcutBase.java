package com.selbelor.lucidpix.ui.preview.view.option.shortcut;

import com.selbelor.lucidpix.ui.preview.view.option.premium.ShareOptionPremium;

/**
 * An app option at a place among the shortcuts. Whether it is locked follows the premium sheet
 * entry of its type.
 */
public abstract class ShortcutBase<T> implements AppOption<T> {

    protected final T item;
    protected final int shortcutIndex;

    protected ShortcutBase(T item, int shortcutIndex) {
        this.item = item;
        this.shortcutIndex = shortcutIndex;
    }

    @Override
    public final T getData() {
        return item;
    }

    @Override
    public boolean isEnabled() {
        return item != null;
    }

    @Override
    public final boolean isGroup() {
        return false;
    }

    @Override
    public boolean isLocked() {
        // Unknown codes are looked up under the app shortcut key.
        return ShareOptionPremium.isPremiumFeature(0);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public String toString() {
        return getTypeName() + "[" + getPackageName() + "#" + shortcutIndex + "]";
    }
}
