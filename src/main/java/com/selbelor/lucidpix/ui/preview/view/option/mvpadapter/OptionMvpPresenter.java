/*
 * Declares no members of its own; it is the option presenter contract under a name in this
 * package.
 */
package com.selbelor.lucidpix.ui.preview.view.option.mvpadapter;

import com.selbelor.lucidpix.ui.preview.view.option.OptionContract;

public interface OptionMvpPresenter extends OptionContract.OptionPresenter {
}
