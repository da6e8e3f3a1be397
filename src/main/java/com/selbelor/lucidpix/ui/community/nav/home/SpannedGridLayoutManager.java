package com.selbelor.lucidpix.ui.community.nav.home;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Two-column grid of the community feed in which every third item, starting with the first,
 * spans both columns.
 */
public final class SpannedGridLayoutManager extends GridLayoutManager {

  public SpannedGridLayoutManager(Context context) {
    super(context, 2);
    setSpanSizeLookup(new SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        return position % 3 == 0 ? 2 : 1;
      }
    });
  }
}
