package com.selbelor.lucidpix.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog BaseActivity.showProgressDialog styles: it sets the window background, the
 * progress_dialog layout and the message after show().
 */
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Context context) {
        super(context);
    }
}
