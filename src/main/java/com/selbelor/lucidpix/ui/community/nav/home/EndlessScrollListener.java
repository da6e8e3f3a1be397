package com.selbelor.lucidpix.ui.community.nav.home;

import timber.log.Timber;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbelor.lucidpix.data.repository.gallery.GalleryLoader;

/**
 * Calls onLoadMore when a grid list is scrolled down near its end, unless the loader reports a
 * load in progress.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

  private final GalleryLoader loadingState;


  public EndlessScrollListener(GalleryLoader loader) {
    loadingState = loader;
  }

  /**
   * Requests more items when the list is scrolled down close to its end and no load is running.
   *
   * @param recyclerView The RecyclerView which scrolled.
   * @param dx The amount of horizontal scroll.
   * @param dy The amount of vertical scroll.
   */
  @Override
  public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    // Upward scrolls and horizontal-only scrolls (dy <= 0) never trigger loading.
    if (dy <= 0 || loadingState.isLoadingMore()) {
      return;
    }
    final int visibles = recyclerView.getChildCount();
    final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
    int firstVisible = 0;
    int totals = 0;
    if (layoutManager instanceof SpannedGridLayoutManager) {
      final SpannedGridLayoutManager glm = (SpannedGridLayoutManager) layoutManager;
      firstVisible = glm.findFirstVisibleItemPosition();
      totals = layoutManager.getItemCount();
    } else if (layoutManager instanceof GridLayoutManager) {
      final GridLayoutManager glm = (GridLayoutManager) layoutManager;
      firstVisible = glm.findFirstVisibleItemPosition();
      totals = layoutManager.getItemCount();
    }
    // Example: 40 items, 10 attached children and first visible 25 give remainings 30 and
    // threshold 31, so loading starts. Other layout managers leave totals at 0, which always
    // passes.
    final int remainings = totals - visibles;
    // start loading when there are few items are left to see
    final int threshold = firstVisible + 6;
    if (remainings <= threshold) {
      Timber.d("onLoadMore: %d, %d, %d, %d", totals, visibles, firstVisible, dy);
      if (!loadingState.isLoadingMore()) {
        onLoadMore();
      }
    }
  }

  /**
   * Called when more items should be loaded.
   */
  public abstract void onLoadMore();
}
