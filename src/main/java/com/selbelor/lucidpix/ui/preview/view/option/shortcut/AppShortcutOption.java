/*
 * Shortcut option that wraps an app's ApplicationInfo. It reports a fixed shortcut type name and
 * gives the wrapped app's package name, or null when the wrapped item is null.
 */
package com.selbelor.lucidpix.ui.preview.view.option.shortcut;

import android.content.pm.ApplicationInfo;

public final class AppShortcutOption extends ShortcutBase<ApplicationInfo> {

    public AppShortcutOption(ApplicationInfo option, int shortcutIndex) {
        super(option, shortcutIndex);
    }

    @Override
    public final String getTypeName() {
        return "TYPE_APP_SHORTCUT";
    }

    @Override
    public final String getPackageName() {
        if (item == null) {
            return null;
        }

        return item.packageName;
    }

}
