/*
 * Base holder for both picker rows, plus a helper that gives a view the theme's
 * selectableItemBackground as touch feedback.
 */
package com.selbelor.lucidpix.ui.base.imagepicker.extesion.holder;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SelectableHolder extends RecyclerView.ViewHolder {

    public SelectableHolder(View itemView) {
        super(itemView);
    }

    /**
     * resolveAttribute with resolveRefs true yields a resource id; on API levels below 23 the view
     * is left unchanged.
     */
    public static void applySelectableBackground(View view) {
        TypedValue typedValue = new TypedValue();
        Context context = view.getContext();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setForeground(context.getDrawable(typedValue.resourceId));
        }
    }

}
