/*
 * Single-call contract for asking an adapter to redraw its badge rows.
 */
package com.selbelor.lucidpix.ui.preview.view.simpleflow;

public interface Refreshable {

    void refreshBadges();
}
