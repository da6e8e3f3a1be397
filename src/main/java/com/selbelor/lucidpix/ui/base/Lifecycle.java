package com.selbelor.lucidpix.ui.base;

public interface Lifecycle {

  boolean isReady();

  void onStartObserving();

  void onStopObserving();
}
