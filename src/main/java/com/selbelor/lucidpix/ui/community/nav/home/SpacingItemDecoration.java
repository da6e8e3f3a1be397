package com.selbelor.lucidpix.ui.community.nav.home;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

  private int spacing;
  /**
   * Package-private, so code in this package can switch to the six-item gallery pattern.
   */
  boolean isGridLayout = true;

  /**
   * @param spacing Base space between the view elements
   */
  public SpacingItemDecoration(int spacing) {
    this.spacing = spacing;
  }

  /**
   * Sets the offsets of an item from its adapter position. Items without a position get no
   * offsets.
   *
   * @param outRect Rect to receive the output.
   * @param view The child view to decorate
   * @param parent RecyclerView this ItemDecoration is decorating
   * @param state The current state of RecyclerView.
   */
  @Override
  public final void getItemOffsets(Rect outRect,
      View view,
      RecyclerView parent,
      RecyclerView.State state) {
    int position = parent.getChildAdapterPosition(view);
    if (position == RecyclerView.NO_POSITION) {
      outRect.set(0, 0, 0, 0);
      return;
    }
    // Integer division, so an odd spacing loses a pixel: spacing 5 gives 2.
    final int spacingHalf = spacing / 2;
    if (isGridLayout) {
      if (position == 0) {
        // In grid mode only the first item has a reduced top inset. Every item gets eight times
        // spacing below.
        outRect.set(0, spacingHalf, 0, spacing * 8);
      } else {
        outRect.set(0, spacing * 8, 0, spacing * 8);
      }
      return;
    } else {
      // gallery layout every 6 items have a different layoutParams
      switch (position % 6) {
        case 0:
        case 3:
          outRect.set(0, spacingHalf, spacingHalf, spacingHalf);
          break;
        case 1:
        case 2:
          outRect.set(spacingHalf, spacingHalf, 0, spacingHalf);
          break;
        case 4:
          outRect.set(spacingHalf, spacingHalf, 0, spacingHalf);
          break;
        case 5:
          outRect.set(0, spacingHalf, spacingHalf, spacingHalf);
          break;
      }
    }
  }
}
