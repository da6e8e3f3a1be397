package com.selbelor.lucidpix.ui.preview.view.option.shortcut;

import com.selbelor.lucidpix.ui.preview.view.option.item.OptionItem;

/**
 * Share option that stands for an installed app; T is the app's description (ApplicationInfo).
 */
public interface AppOption<T> extends OptionItem {

    T getData();

    String getPackageName();

    /**
     * Locked apps are shown locked and need premium.
     */
    boolean isLocked();

    /**
     * The older grid's name for isLocked.
     */
    default boolean isPremium() {
        return isLocked();
    }
}
