package com.selbelor.lucidpix.ui.base.adapter.mvp;

/**
 * Something whose subscriptions are dropped by clear().
 */
public interface Clearable {

	void clear();
}
