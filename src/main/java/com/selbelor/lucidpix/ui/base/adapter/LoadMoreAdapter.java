package com.selbelor.lucidpix.ui.base.adapter;

/**
 * An adapter that can ask for a further page of its list.
 */
public interface LoadMoreAdapter {

  /**
   * Whether the list should ask for more items when it is scrolled to its end.
   */
  boolean isLoadMoreEnabled();
}
