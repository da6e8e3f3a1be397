/*
 * Shows toasts tied to an activity, and each method shows nothing when the activity is null,
 * finishing or destroyed.
 */
package com.selbelor.util;

import android.app.Activity;
import android.widget.Toast;

import com.selbelor.lucidpix.R;

public final class ToastUtils {

    public static void showSuccessToast(Activity activity) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // The success message uses the long duration; the other two methods use the short one.
            Toast.makeText(activity, R.string.submit_succeed_title, Toast.LENGTH_LONG).show();
        }
    }

    public static void showToast(Activity activity, int resourceId) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            Toast.makeText(activity, resourceId, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToastText(Activity activity, CharSequence text) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }
}
