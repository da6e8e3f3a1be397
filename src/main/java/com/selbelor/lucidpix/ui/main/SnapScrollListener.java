package com.selbelor.lucidpix.ui.main;

import android.view.View;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A {@link RecyclerView.OnScrollListener} which notifies a listener of changes of the snapped
 * position in a {@link RecyclerView} with a {@link PagerSnapHelper} attached to it.
 *
 * <p>The snap position is reported once the scrolling state settles at
 * {@link RecyclerView#SCROLL_STATE_IDLE}. Until a snap position is known, it is also
 * looked up on every scroll.
 */
public final class SnapScrollListener extends RecyclerView.OnScrollListener {

    /**
     * If true, the listener is notified of the first snap position found. If false, the first
     * position is only recorded and the listener gets called back on later changes.
     */
    private final boolean notifyOnFirst;

    /**
     * When the listener gets triggered: 1 once scrolling is idle, 0 on every scroll.
     */
    private final int scrollMode;

    /**
     * The snap helper already attached to the {@link RecyclerView}.
     */
    private final PagerSnapHelper snapHelper;

    /**
     * This listener receives every reported snap position.
     */
    private final SnapPositionListener listener;

    /**
     * NO_POSITION means no snap position is known yet. Dispatching NO_POSITION puts the listener
     * back into that state.
     */
    private int snappedPosition = RecyclerView.NO_POSITION;

    /**
     * @param snapHelper  a {@link PagerSnapHelper} that has already been attached to the {@link RecyclerView}
     * @param listener    a listener that gets callbacks when the snap position in the
     *                    {@link RecyclerView} changes
     */
    public SnapScrollListener(PagerSnapHelper snapHelper,
                              SnapPositionListener listener) {
        this.snapHelper = snapHelper;
        // This constructor always reports on idle and always reports the first position.
        this.scrollMode = 1;
        this.notifyOnFirst = true;
        this.listener = listener;
    }

    /**
     * Receives the new snap position.
     */
    public interface SnapPositionListener {
        /**
         * Called with the snap position of a {@link RecyclerView}
         *
         * @param position the adapter position of the item that snapped
         */
        void onSnapped(int position);

    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // In idle mode the position is still looked up on every scroll until one is known, so the
        // initial position is reported without waiting for a settle.
        if (scrollMode == 0 || !hasSnapPosition()) {
            dispatchPosition(findSnapPosition(recyclerView));
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        if (scrollMode == 1 && newState == RecyclerView.SCROLL_STATE_IDLE) {
            dispatchPosition(findSnapPosition(recyclerView));
        }
    }

    /**
     * This returns NO_POSITION when there is no layout manager or no snapped view, for example
     * with an empty adapter.
     */
    private int findSnapPosition(RecyclerView rv) {
        RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
        if (layoutManager == null) return RecyclerView.NO_POSITION;
        View snapView = snapHelper.findSnapView(layoutManager);
        if (snapView == null) return RecyclerView.NO_POSITION;
        return layoutManager.getPosition(snapView);
    }

    private void dispatchPosition(int position) {
        // A repeat of the current position is dropped. A real position coming after NO_POSITION
        // counts as the first one again.
        if (snappedPosition != position) {
            if (notifyOnFirst && !hasSnapPosition()) {
                listener.onSnapped(position);
            } else if (hasSnapPosition()) {
                listener.onSnapped(position);
            }
            snappedPosition = position;
        }
    }

    private boolean hasSnapPosition() {
        return snappedPosition != RecyclerView.NO_POSITION;
    }
}
