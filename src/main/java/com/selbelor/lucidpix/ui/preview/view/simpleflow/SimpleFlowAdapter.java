/*
 * Base adapter for the simple-flow picker. The constructor starts an asynchronous load of the
 * action configs. When the configs arrive, the subclass's filterItems runs first and setItems
 * second. The subscription joins the shared disposables, so disposing them cancels the load.
 * Subclasses add positions to badgePositions while binding, and refreshBadges redraws only those
 * rows.
 */
package com.selbelor.lucidpix.ui.preview.view.simpleflow;

import timber.log.Timber;

import android.content.Context;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.data.repository.simpleflow.SimpleFlowItem;
import com.selbelor.lucidpix.data.repository.simpleflow.SimpleFlowRepository;
import com.selbelor.lucidpix.ui.base.adapter.mvp.MvpAdapter;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

public abstract class SimpleFlowAdapter extends MvpAdapter<BaseSfMvpHolder> implements Refreshable {

    /**
     * A HashSet, so a position bound many times is stored once.
     */
    protected final Set<Integer> badgePositions = new HashSet<>();
    protected final List<SimpleFlowItem> items = new ArrayList<>();
    private SimpleFlowRepository repository = new SimpleFlowRepository();

    public SimpleFlowAdapter(io.reactivex.disposables.CompositeDisposable disposables) {
        super(disposables);

        final Context context = LucidPixApplication.getAppContext();
        final SimpleFlowAdapter voiceAdapter = this;

        // Loads on the io scheduler and delivers on the ui scheduler, where setItems and its
        // notifyDataSetChanged must run.
        io.reactivex.disposables.Disposable dispose = SimpleFlowRepository.loadActionConfigs().subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui())
                .subscribe((io.reactivex.functions.Consumer<List<SimpleFlowItem>>) configs -> voiceAdapter.onConfigLoaded(configs), (io.reactivex.functions.Consumer<Throwable>) e -> handleLoadError(context, e));
        // Joined to the shared container so disposing it cancels a load still in flight.
        this.disposables.add(dispose);
    }

    private void onConfigLoaded(List<SimpleFlowItem> simpleFlowContractList) throws Exception {
        Timber.d("loadSimpleFlowActionConfig done simpleFlowContractList.size[%d]", simpleFlowContractList.size());

        // An empty config list counts as a failure and leaves the current items as they were.
        if (simpleFlowContractList.isEmpty()) {
            throw new RuntimeException("loadSimpleFlowActionConfig isEmpty");
        }

        // Filters before storing so setItems sees the final list; subclasses may remove entries in
        // place, which needs a mutable list.
        filterItems(simpleFlowContractList);
        setItems(simpleFlowContractList);
    }

    private static void handleLoadError(Context context, Throwable e) throws Exception {
        // A timeout is only a warning and other errors are logged as errors; in both cases the
        // adapter keeps whatever items it had.
        if (e instanceof TimeoutException) {
            Timber.w(e, "Timber.w::loadSimpleFlowActionConfig(), cause Timeout, loadPicker alternatively.");
        } else {
            Timber.e(e, "loadSimpleFlowActionConfig()");
        }
    }

    protected abstract void filterItems(List<SimpleFlowItem> simpleFlowContractList);

    protected abstract BaseSfMvpHolder.HolderListener createListener();

    @Override
    public final void refreshBadges() {
        if (badgePositions.isEmpty()) {
            return;
        }

        for (Integer position : badgePositions) {
            // Each marked row is rebound through onBindViewHolder, which works out its badge again
            // without refreshing the whole list.
            notifyItemChanged(position);
        }
    }

    protected void setItems(List<SimpleFlowItem> itemList) {
        // Replaces the list, then does one full refresh; addAll copies the elements, so later
        // changes to itemList do not show here.
        if (!items.isEmpty()) {
            items.clear();
        }

        items.addAll(itemList);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        repository = null;
        super.clear();
    }
}
