/*
 * Defines what the grouped 3D-frame presenter and view exchange, on top of the general 3D-frame
 * contract. The presenter downloads a mask at a list index and loads the groups. The view gets
 * group lists, and per-index progress, masks and download results.
 */
package com.selbelor.lucidpix.ui.main.threedframe.group;

import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.model.mask.MaskGroup;
import com.selbelor.lucidpix.ui.main.threedframe.ThreeDFrameContract;

import java.util.List;

public interface ThreeDFrameGroupContract {

    interface GroupView extends ThreeDFrameContract.ThreeDFrameView {

        void setMasks(List<? extends MaskGroup<?>> groups);

        void updateMaskProgress(int index, String maskName, int progress);

        void updateMask(int index, Mask<?> mask);

        void setMaskDownloadState(int index, String maskName, boolean state);

        void onMaskDownloadResult(int index, String name, boolean success);

        void showLoading();

        /**
         * loadGroups checks this first; when it returns false the presenter calls
         * markPendingGroups and loads nothing.
         */
        boolean isGroupPickerExpanded();

        void markPendingGroups();
    }

    interface GroupPresenter<V extends GroupView> extends ThreeDFrameContract.ThreeDFramePresenter<V> {

        void downloadMask(Mask<?> mask, int atIndex);

        void loadGroups();

    }

}
