package com.selbelor.lucidpix.data.repository.simpleflow;

import android.content.Context;

import io.reactivex.Observable;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The simple flow picker's actions, in the order shown.
 */
public final class SimpleFlowRepository {

    private static final int[] TYPES = {1, 2, 6, 3, 4, 5};
    private static final int[] NAMES = {R.string.sf_filter, R.string.sf_text, R.string.sf_bokeh,
            R.string.sf_frame, R.string.sf_depth, R.string.sf_next};

    /**
     * A new list on each subscription, so callers may drop entries from it.
     */
    public static Observable<List<SimpleFlowItem>> loadActionConfigs() {
        return Observable.fromCallable(() -> {
            Context context = LucidPixApplication.getAppContext();
            List<SimpleFlowItem> items = new ArrayList<>();
            for (int i = 0; i < TYPES.length; i++) {
                items.add(new SimpleFlowItem(TYPES[i], context.getString(NAMES[i]), null));
            }
            return items;
        });
    }
}
