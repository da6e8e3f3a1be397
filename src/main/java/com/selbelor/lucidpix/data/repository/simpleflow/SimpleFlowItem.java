package com.selbelor.lucidpix.data.repository.simpleflow;

/**
 * One action of the simple flow picker: its type code (1 filter, 2 text, 3 frame, 4 depth, 5 share,
 * 6 realtime bokeh), the name shown and an optional remote icon.
 */
public final class SimpleFlowItem {

    private final int type;
    private final String displayName;
    private final String iconUrl;

    public SimpleFlowItem(int type, String displayName, String iconUrl) {
        this.type = type;
        this.displayName = displayName;
        this.iconUrl = iconUrl;
    }

    public int getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
