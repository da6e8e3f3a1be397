/*
 * Gives each holder its own CompositeDisposable and an optional Unbinder, both torn down by
 * release.
 */
package com.selbelor.lucidpix.ui.base.adapter.mvp;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import io.reactivex.disposables.CompositeDisposable;

import com.selbelor.lucidpix.ui.base.Lifecycle;

public abstract class MvpViewHolder extends com.selbelor.lucidpix.ui.base.adapter.BaseViewHolder implements Lifecycle {

	protected final CompositeDisposable disposables;
	protected Unbinder unbinder;

	public MvpViewHolder(View itemView) {
		super(itemView);

		disposables = new CompositeDisposable();
	}

	/**
	 * Clears this holder's subscriptions, then unbinds the views if an unbinder was set; the
	 * container stays usable afterwards.
	 */
	public void release() {
		disposables.clear();
		if (unbinder != null) {
			unbinder.unbind();
		}
  	}
}
