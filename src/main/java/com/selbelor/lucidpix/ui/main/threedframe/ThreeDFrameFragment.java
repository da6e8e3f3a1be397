package com.selbelor.lucidpix.ui.main.threedframe;

import android.util.Size;

import com.selbelor.lucidpix.model.mask.Mask;

/**
 * What a frame screen's host implements.
 */
public final class ThreeDFrameFragment {

    private ThreeDFrameFragment() {
    }

    public interface OnFragmentInteractionListener {
        /**
         * A frame was chosen; categoryIndex -1 or a null mask means none.
         */
        void onMaskSelected(int categoryIndex, Mask<?> mask);
    }

    public interface OnDynamicLayoutListener {
        /**
         * The frame preview was laid out at this size.
         */
        void onMaskSizeChanged(Size size);

        /**
         * True when the screen is long enough for the toolbar to stand apart from the frame
         * preview.
         */
        void onToolbarIsolated(boolean isolated);
    }
}
