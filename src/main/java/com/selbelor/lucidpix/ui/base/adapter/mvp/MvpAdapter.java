/*
 * Shares one CompositeDisposable between the adapter and its holders, and frees a holder on
 * recycle only once its hosting screen has gone away.
 */
package com.selbelor.lucidpix.ui.base.adapter.mvp;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.disposables.CompositeDisposable;

import timber.log.Timber;

import com.selbelor.lucidpix.ui.base.BaseView;
import com.selbelor.lucidpix.ui.base.Lifecycle;

public abstract class MvpAdapter<VH extends MvpViewHolder> extends RecyclerView.Adapter implements Clearable {
	protected final CompositeDisposable disposables;
	public boolean enabled = true;

	public MvpAdapter(CompositeDisposable disposables) {
		this.disposables = disposables;
	}

	@Override
	public void clear() {
		if (disposables != null) {
			disposables.clear();
		}
	}

  	@Override
  	public void onViewRecycled(RecyclerView.ViewHolder holder) {
    	MvpViewHolder mvpViewHolder = (MvpViewHolder) holder;

    Timber.d("onViewRecycled isMvpViewHolderAvailable [%s]", ((MvpViewHolder) holder).itemView.getContext().getClass().getSimpleName());

    if (mvpViewHolder.itemView.getContext() instanceof Lifecycle) {
      Timber.d("free Holder by IMvpViewHolder");
      if (!((Lifecycle) mvpViewHolder.itemView.getContext()).isReady()) mvpViewHolder.release();
    } else if (mvpViewHolder.itemView.getContext() instanceof BaseView) {
      Timber.d("free Holder by IMvpView");
      if (!((BaseView) mvpViewHolder.itemView.getContext()).isActive()) mvpViewHolder.release();
    }

    super.onViewRecycled(mvpViewHolder);
  }
}
