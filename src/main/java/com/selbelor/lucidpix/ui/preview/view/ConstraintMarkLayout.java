package com.selbelor.lucidpix.ui.preview.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * The preview's content area: a ConstraintLayout whose size the screen sets from the photo's aspect.
 */
public class ConstraintMarkLayout extends ConstraintLayout {

    public ConstraintMarkLayout(Context context) {
        super(context);
    }

    public ConstraintMarkLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstraintMarkLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
