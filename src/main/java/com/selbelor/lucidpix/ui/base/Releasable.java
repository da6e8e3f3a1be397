package com.selbelor.lucidpix.ui.base;

/**
 * Something that holds subscriptions or references and gives them up in release().
 */
public interface Releasable {

  void release();
}
