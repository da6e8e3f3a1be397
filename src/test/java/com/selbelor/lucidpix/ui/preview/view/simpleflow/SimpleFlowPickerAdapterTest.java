package com.selbelor.lucidpix.ui.preview.view.simpleflow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;


import com.selbelor.lucidpix.ui.editor.filter.FilterType;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleFlowPickerAdapterTest {

    private final List<Integer> actions = new ArrayList<>();
    private final List<FilterType> filters = new ArrayList<>();

    @Test
    public void filterItemReachesTheListenerAsTheFilterAction() throws Exception {
        SimpleFlowContract.ActionListener listener = new SimpleFlowContract.ActionListener() {
            public boolean canHandle() { return true; }
            public boolean isPremium() { return false; }
            public void onAction(int actionType) { actions.add(actionType); }
            public void onFilterSelected(FilterType filterType) { filters.add(filterType); }
        };
        SimpleFlowPickerAdapter adapter = new SimpleFlowPickerAdapter(new CompositeDisposable(), listener);
        for (int i = 0; i < 100 && adapter.getItemCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int filterPos = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.items.get(i).getType() == SimpleFlowContract.ACTION_FILTER) filterPos = i;
        }
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        BaseSfMvpHolder holder = adapter.createHolder(parent);
        adapter.bindHolder(holder, filterPos);
        holder.vhLayoutItem.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, actions.size());
        assertEquals(SimpleFlowContract.ACTION_FILTER, (int) actions.get(0));
    }
}
