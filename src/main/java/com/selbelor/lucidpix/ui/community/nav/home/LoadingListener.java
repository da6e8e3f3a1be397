package com.selbelor.lucidpix.ui.community.nav.home;

/**
 * Told by the gallery presenter when a page load starts and when it has finished (successfully or
 * not).
 */
public interface LoadingListener {

  void dataStartedLoading();

  void dataFinishedLoading();
}
