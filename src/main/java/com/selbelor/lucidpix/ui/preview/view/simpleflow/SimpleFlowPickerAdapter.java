/*
 * Concrete simple-flow picker. It splits the screen width evenly among the loaded items and binds
 * each cell with a label, an icon, a badge and a throttled click subscription. A click passes
 * canInteract, goes through the holder listener to the ActionListener's onAction, and then logs an
 * analytics event for its type. Before display, filterItems drops the type 6 item on devices
 * without a rotation-vector or gravity sensor.
 */
package com.selbelor.lucidpix.ui.preview.view.simpleflow;

import timber.log.Timber;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.simpleflow.SimpleFlowItem;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;
import com.selbelor.util.ScreenUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public class SimpleFlowPickerAdapter extends SimpleFlowAdapter {

    public interface ActionListener extends SimpleFlowCallbacks.ActionCallbacks {
    }

    /**
     * Read only when a holder is constructed, so a holder keeps the width it was built with even
     * after a later setItems changes it.
     */
    private int itemWidth;
    /**
     * Built during field initialization, before the constructor assigns actionListener; the
     * anonymous listener reads that field only when called, by which time it is set.
     */
    private final BaseSfMvpHolder.HolderListener holderListener = createListener();
    protected final ActionListener actionListener;
    /**
     * Click subscription of each holder, so a rebind replaces the previous one.
     */
    private final Map<BaseSfMvpHolder, io.reactivex.disposables.Disposable> clickDisposables = new WeakHashMap<>();

    public SimpleFlowPickerAdapter(io.reactivex.disposables.CompositeDisposable disposables, ActionListener actionListener) {
        super(disposables);

        this.actionListener = actionListener;
    }

    @Override
    protected BaseSfMvpHolder.HolderListener createListener() {
        return new BaseSfMvpHolder.HolderListener() {

            @Override
            public final void onSelect(int actionType) {
                if (!canInteract()) {
                    return;
                }

                if (actionListener == null) {
                    return;
                }

                actionListener.onAction(actionType);
            }
        };
    }

    public BaseSfMvpHolder createHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the view itself; parent is still passed
        // so the layout params come from it.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_flow, parent, false);

        return new PlaceholderHolder(itemView, itemWidth);
    }

    public void bindHolder(final BaseSfMvpHolder holder, final int position) {
        if (holderListener != null) {
            holder.setListener(holderListener);
        }

        final SimpleFlowItem item = items.get(position);
        holder.vhShareDisplayName.setText(item.getDisplayName());
        // Set before showPremiumBadge below, which reads itemType.
        holder.itemType = item.getType();

        // Copied to a final local so the click lambda keeps this bind's type even after the holder
        // is rebound for another item.
        final int shareType = holder.itemType;

        if (SimpleFlowPremium.isPremiumFeature(shareType)) {
            // Marks the row so refreshBadges rebinds it later.
            badgePositions.add(position);
        }

        // A recycled holder still has its old click subscription. CompositeDisposable.remove
        // disposes it, so one tap does not fire once per earlier bind.
        io.reactivex.disposables.Disposable previousClicks = clickDisposables.remove(holder);
        if (previousClicks != null) {
            disposables.remove(previousClicks);
        }
        // throttleFirst passes the first click and drops the rest for one second; taps at 0 ms and
        // 400 ms give one action.
        io.reactivex.disposables.Disposable clicks = com.jakewharton.rxbinding3.view.RxView.clicks(holder.vhLayoutItem)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .subscribe(aVoid -> {
                    // Log event here when tap on each item.
                    onActionClicked(shareType, aVoid);
                });
        // The WeakHashMap holds holders weakly, so the map does not keep discarded holders alive.
        clickDisposables.put(holder, clicks);
        disposables.add(clicks);

        // Hidden first because a recycled holder may still show the previous item's badge; only
        // types 3, 4 and 6 show it again below.
        holder.vhShareImBadge.setVisibility(View.INVISIBLE);

        // Types outside 1 to 6 load no icon, so a recycled cell keeps its previous image.
        switch (shareType) {
            case 1:
                holder.loadIcon(R.drawable.ic_sf_filter, item);
                break;

            case 2:
                holder.loadIcon(R.drawable.ic_sf_text, item);
                break;

            case 3:
                holder.loadIcon(R.drawable.ic_sf_frame, item);
                holder.showComingSoonBadge();
                break;

            case 4:
                holder.loadIcon(R.drawable.ic_sf_depth, item);
                holder.showComingSoonBadge();
                break;

            case 5:
                holder.loadIcon(R.drawable.ic_sf_next, item);
                break;

            case 6:
                holder.loadIcon(R.drawable.ic_bokeh, item);
                // Only type 6 can get a premium badge; it shows when the type is premium and the
                // host is not.
                holder.showPremiumBadge(actionListener);
                break;
        }
    }

    @Override
    protected void filterItems(List<SimpleFlowItem> simpleFlowContractList) {
        // Works in place: the caller's list loses the type 6 item unless a rotation-vector or
        // gravity sensor exists.
        boolean hasSensor = false;

        Object sensor = LucidPixApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);

        if (sensor instanceof SensorManager) {
            SensorManager sensorService = (SensorManager) sensor;
            if (sensorService.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) {
                Timber.d("find TYPE_ROTATION_VECTOR");
                hasSensor = true;
            } else if (sensorService.getDefaultSensor(Sensor.TYPE_GRAVITY) != null) {
                Timber.d("find TYPE_GRAVITY");
                hasSensor = true;
            }
        }

        if (hasSensor) {
            //supported realtime bokeh, keep the item
            return;
        }

        //remove the realtime bokeh btn
        for (Iterator<SimpleFlowItem> ite = simpleFlowContractList.iterator(); ite.hasNext(); ) {
            SimpleFlowItem next = ite.next();

            if (next.getType() == 6) {
                ite.remove();
                // Stops at the first match, so at most one type 6 item is removed.
                break;
            }
        }
    }

    /**
     * Runs for each throttled click. While not interactive it neither acts nor logs; otherwise it
     * forwards the type first and then logs, and types outside 1 to 6 log nothing.
     */
    private void onActionClicked(int shareType, Unit aVoid) throws Exception {
        if (!canInteract()) {
            return;
        }

        if (holderListener != null) {
            holderListener.onSelect(shareType);
        }

        switch (shareType) {
            case 1:
                //effect
                AnalyticsHub.logEvent("viewer_filter");
                break;

            case 2:
                //text
                AnalyticsHub.logEvent("viewer_text");
                break;

            case 3:
                //frame
                AnalyticsHub.logEvent("viewer_3d_frame");
                break;

            case 4:
                //edit
                AnalyticsHub.logEvent("viewer_edit_depth");
                break;

            case 5:
                //share
                AnalyticsHub.logEvent("viewer_share");
                break;

            case 6:
                AnalyticsHub.logEvent("viewer_realtime_bokeh");
                break;
        }
    }

    @Override
    protected final void setItems(List<SimpleFlowItem> itemList) {
        int listSize = itemList.size();
        final int SPACE_BTW_ITEM = LucidPixApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.padding_simple_flow_picker_start_end);
        final int MARGIN_START_END_TOTAL = LucidPixApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.margin_simple_flow_picker_start_end);

        int widthScreen = ScreenUtils.getScreenWidth(LucidPixApplication.getAppContext());
        // Screen width minus a margin at each end and the gaps between items, split evenly: a 1080
        // px screen, a 24 px margin, a 16 px gap and 5 items give (1080 - (48 + 64)) / 5 = 193 px.
        // A size of 0 would throw ArithmeticException, but onConfigLoaded rejects empty lists
        // first.
        this.itemWidth = (widthScreen - (MARGIN_START_END_TOTAL * 2 + (listSize - 1) * SPACE_BTW_ITEM)) / listSize;

        // Width is set before the base class notifies, so holders created for the new list get it.
        super.setItems(itemList);
    }

    @Override
    public final void clear() {
        if (items != null && items.size() > 0) {
            items.clear();
        }

        super.clear();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseSfMvpHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent);
    }

    public final boolean canInteract() {
        // enabled comes from the base adapter; the adapter must be enabled, the listener present
        // and canHandle true.
        return enabled && actionListener != null && actionListener.canHandle();
    }

    /**
     * The only holder type this adapter creates: it never reports ready and does nothing when
     * observing starts or stops.
     */
    static final class PlaceholderHolder extends BaseSfMvpHolder {

        public PlaceholderHolder(View itemView, int itemWidth) {
            super(itemView, itemWidth);
        }

        @Override
        public final boolean isReady() {
            return false;
        }

        @Override
        public final void onStartObserving() {
            // no op
        }

        @Override
        public final void onStopObserving() {
            // no op
        }
    }
}
