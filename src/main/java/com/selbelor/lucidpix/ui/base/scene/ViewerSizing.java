/*
 * Declares a sizing step, calculate, and getters for preferred and maximum viewer Size.
 */
package com.selbelor.lucidpix.ui.base.scene;

import android.util.Size;

public interface ViewerSizing {
  void calculate();
  Size getPreferSize();
  Size getMaxSize();
}
