/*
 * Holds an analytics event as a name plus a parameter map; the constructor keeps the caller's map
 * reference, so later changes to that map show through.
 */
package com.selbelor.lucidpix.model.gallery;

import androidx.annotation.NonNull;

import java.util.Map;

public final class AnalyticsEvent {
    public String name;
    public Map<String, Object> params;

    public AnalyticsEvent(@NonNull String name, @NonNull Map<String, Object> params) {
        this.name = name;
        this.params = params;
    }
}
