/*
 * Wraps a single image view in a RelativeLayout; the image fills the layout, is centered in it and
 * uses center-crop scaling. Touches on that image go to a MultiTouchListener from the photo editor
 * library. reset removes all children and builds a fresh image view and listener, so imageView and
 * touchHandler refer to new objects afterwards and older references no longer point at what is
 * shown.
 */
package com.selbelor.lucidpix.ui.base.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import timber.log.Timber;

import ja.burhanrashid52.photoeditor.MultiTouchListener;

public class PhotoLayout extends RelativeLayout {

    public AppCompatImageView imageView;

    public MultiTouchListener touchHandler;

    public PhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        imageView = new AppCompatImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setAdjustViewBounds(true);
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // -1 is the value RelativeLayout uses for a set rule (RelativeLayout.TRUE).
        imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        addView(imageView, imageLayoutParams);

        touchHandler = new MultiTouchListener(imageView);
        imageView.setOnTouchListener(touchHandler);
    }

    public final void reset() {
        Timber.d("reset");
        removeAllViews();
        initView();
    }

    public AppCompatImageView getImageView() {
        return imageView;
    }

}
