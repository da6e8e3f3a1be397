package com.selbelor.lucidpix.ui.share2gallery.nextsheet;

import io.reactivex.disposables.CompositeDisposable;

import com.selbelor.lucidpix.ui.base.adapter.mvp.MvpAdapter;
import com.selbelor.lucidpix.ui.base.adapter.mvp.MvpViewHolder;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the option grids. Positions whose look depends on state outside the grid are kept, so
 * only they are redrawn when that state changes.
 */
public abstract class ANextAdapter extends MvpAdapter<MvpViewHolder> {

    /** The share grid's host. */
    public interface AdapterListener extends MixedOptionHolder.ItemListener {
    }

    /** The older grid's host. */
    public interface Listener extends MixedOptionHolder.Callback {
    }

    protected final Set<Integer> pendingPositions = new HashSet<>();
    protected final Set<Integer> selectedPositions = pendingPositions;
    protected MixedOptionHolder.ItemListener itemListener;
    protected Listener listener;

    protected ANextAdapter(CompositeDisposable disposables, AdapterListener listener,
                           NextSheetContract.Presenter.OptionSource<?> source) {
        super(disposables);
        this.itemListener = listener;
    }

    protected ANextAdapter(CompositeDisposable disposables, Listener listener,
                           NextSheetContract.Presenter.DataSource<?> source) {
        super(disposables);
        this.listener = listener;
    }

    @Override
    public void clear() {
        itemListener = null;
        listener = null;
        pendingPositions.clear();
        super.clear();
    }
}
