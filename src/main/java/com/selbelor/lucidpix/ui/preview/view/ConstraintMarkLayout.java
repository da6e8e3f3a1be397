package com.selbelor.lucidpix.ui.preview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * The preview's content area: a ConstraintLayout whose size the screen sets from the photo's aspect.
 * While a mark listener is set, a tap on it (a touch that stays within the touch slop) is reported
 * as a point in unit coordinates of the area, (0,0) top left; the viewer still gets every touch.
 */
public class ConstraintMarkLayout extends ConstraintLayout {

    public interface OnMarkListener {
        void onMark(float x, float y);
    }

    private OnMarkListener markListener;
    private float downX;
    private float downY;

    public ConstraintMarkLayout(Context context) {
        super(context);
    }

    public ConstraintMarkLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstraintMarkLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnMarkListener(OnMarkListener listener) {
        markListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && markListener != null
                && getWidth() > 0 && getHeight() > 0) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                markListener.onMark(event.getX() / getWidth(), event.getY() / getHeight());
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
