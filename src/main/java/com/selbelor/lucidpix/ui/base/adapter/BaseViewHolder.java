package com.selbelor.lucidpix.ui.base.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Common base of the app's RecyclerView holders.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

  public BaseViewHolder(View itemView) {
    super(itemView);
  }
}
