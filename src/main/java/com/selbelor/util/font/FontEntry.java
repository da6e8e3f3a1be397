package com.selbelor.util.font;

import android.content.Context;
import android.graphics.Typeface;

import androidx.annotation.FontRes;
import androidx.core.content.res.ResourcesCompat;

/**
 * One text style of the editor: its id, its name (logged with analytics), a label shown to the
 * user (the name until the screen sets a translated one) and its font resource, 0 for the
 * default typeface.
 */
public final class FontEntry {
    public final int id;
    public final String name;
    public String label;
    @FontRes
    public final int fontRes;

    public FontEntry(int id, String name, @FontRes int fontRes) {
        this.id = id;
        this.name = name;
        this.label = name;
        this.fontRes = fontRes;
    }

    /**
     * The font is loaded once and cached by ResourcesCompat, so repeated calls give the same
     * Typeface and callers can match a text's typeface against the entries.
     */
    public final Typeface getTypeface(Context context) {
        if (fontRes == 0) {
            return Typeface.DEFAULT;
        }
        return ResourcesCompat.getFont(context, fontRes);
    }
}
