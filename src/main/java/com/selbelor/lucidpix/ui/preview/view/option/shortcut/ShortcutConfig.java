/*
 * Shortcut settings mapped by Gson to the JSON keys named in SerializedName: package name, quick
 * action and a shadow flag. toString writes the object back out as JSON.
 */
package com.selbelor.lucidpix.ui.preview.view.option.shortcut;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class ShortcutConfig {

    @Expose
    @SerializedName("pkgName")
    public String packageName;

    @Expose
    @SerializedName("quickAction")
    public String quickAction;

    @Expose
    @SerializedName("isShadowHide")
    public boolean shadowHide;

    @Override
    public final String toString() {
        // A plain new Gson() does not honour @Expose, so all three fields are written.
        return new Gson().toJson(this);
    }
}
