package com.selbelor.lucidpix.ui.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose height is always measured from the width it is given.
 */
public class SquareRelativeLayout extends RelativeLayout {
  public SquareRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  // The width spec is used for both dimensions so the layout stays square.
  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
  }
}
