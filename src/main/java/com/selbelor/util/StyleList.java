/*
 * Builds a fresh list of seven FontEntry items on each call. Each item pairs an index and a style
 * name with a FilterType value.
 */
package com.selbelor.util;

import com.selbelor.util.font.FontEntry;

import filters.FilterType;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains list of used styles
 */
public final class StyleList {

    public static List<FontEntry> getStyles() {
        List<FontEntry> filters = new ArrayList<>();
        // "classic" gets a literal 0 where the other entries pass a FilterType constant.
        filters.add(new FontEntry(0, "classic", 0));
        filters.add(new FontEntry(1, "lucid", FilterType.LUCID));
        filters.add(new FontEntry(2, "modern", FilterType.MODERN));
        filters.add(new FontEntry(3, "strong", FilterType.STRONG));
        filters.add(new FontEntry(4, "italic", FilterType.ITALIC));
        filters.add(new FontEntry(5, "typewriter", FilterType.TYPEWRITER));
        filters.add(new FontEntry(6, "sweety", FilterType.SWEETY));

        return filters;
    }
}
