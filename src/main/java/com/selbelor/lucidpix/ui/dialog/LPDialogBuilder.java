package com.selbelor.lucidpix.ui.dialog;

import android.content.Context;

/**
 * The LPDialog Share2GalleryActivity builds its confirm, success and failure dialogs from.
 */
public class LPDialogBuilder extends LPDialog {

    public LPDialogBuilder(Context context) {
        super(context);
    }
}
