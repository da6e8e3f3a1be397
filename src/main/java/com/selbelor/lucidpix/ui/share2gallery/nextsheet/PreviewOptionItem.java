/*
 * Extends the option item type; the nested subtype adds a getter for a text label.
 */
package com.selbelor.lucidpix.ui.share2gallery.nextsheet;

import com.selbelor.lucidpix.ui.preview.view.option.item.OptionItem;

public interface PreviewOptionItem extends OptionItem {

    interface LabeledShareOption extends PreviewOptionItem {
        String getLabel();
    }
}
