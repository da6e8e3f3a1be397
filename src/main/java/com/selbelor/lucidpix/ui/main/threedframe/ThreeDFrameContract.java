package com.selbelor.lucidpix.ui.main.threedframe;

import android.util.Size;

import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.ui.base.BaseView;
import com.selbelor.lucidpix.ui.base.MvpPresenter;

import java.util.List;

public interface ThreeDFrameContract {

    /**
     * A screen that shows frames. The index arguments are positions in the picker's open frame
     * list.
     */
    interface ThreeDFrameView extends BaseView {

        Size getMaskSize();

        void setMaskGroups(List<? extends Mask<?>> masks);

        /**
         * A downloaded frame replaces the entry at categoryIndex.
         */
        void addMask(int categoryIndex, Mask mask);

        /**
         * Download progress in percent; 0 marks the start of a download.
         */
        void addMaskProgress(int categoryIndex, String maskName, int progress);

        void addMaskStatus(int index, String maskName, boolean status);

        void logDownloadEvent(int index, String name, boolean success);

        void scrollToName(String name);

        void selectGroup(String groupCode);

        void refresh();
    }

    interface ThreeDFramePresenter<V extends ThreeDFrameView> extends MvpPresenter<V> {

        void start();

        void refresh();

        /**
         * Fetches a frame picked in the open frame list, reporting through the view's addMask*
         * methods.
         */
        void previewMask(Mask<?> mask, int atIndex);
    }
}
