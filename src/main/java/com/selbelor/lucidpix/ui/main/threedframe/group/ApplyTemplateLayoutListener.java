/*
 * Records the template image view's size once, right after its next layout. On that pass it stores
 * the width and height as the fragment's mask size and passes them to the host's dynamic layout
 * listener if one is attached. It then unregisters itself.
 */
package com.selbelor.lucidpix.ui.main.threedframe.group;

import timber.log.Timber;

import android.util.Size;
import android.view.View;

final class ApplyTemplateLayoutListener implements View.OnLayoutChangeListener {

    final ThreeDFrameGroupFragment fragment;

    ApplyTemplateLayoutListener(ThreeDFrameGroupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int width = fragment.mImgVw_ApplyTemplate.getWidth();
        int height = fragment.mImgVw_ApplyTemplate.getHeight();
        Timber.d("frag.callback.addOnGlobalLayoutListener mask  w %d h%d", width, height);
        fragment.maskSize = new Size(width, height);
        if (fragment.dynamicLayoutListener != null) {
            fragment.dynamicLayoutListener.onMaskSizeChanged(fragment.maskSize);
        }
        // Removing itself keeps later layout passes from reporting the size again; a new listener
        // is only added from onLayoutReady.
        fragment.mImgVw_ApplyTemplate.removeOnLayoutChangeListener(ApplyTemplateLayoutListener.this);
    }

}
