/*
 * Pairs the gallery screen's view callbacks with the presenter operations that drive them. The
 * presenter loads or deletes photos and reports back through the view methods.
 */
package com.selbelor.lucidpix.ui.gallery;

import android.os.Bundle;

import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.base.BaseView;
import com.selbelor.lucidpix.ui.base.MvpPresenter;

import java.util.List;

public interface GalleryContract {

    interface GalleryView extends BaseView {

        void showDeleteResult(boolean isDeleted);

        void showPhotos(List<IPhoto> photos);

        void showEmptyState();
    }


    /**
     * deletePhotos reports its outcome through showDeleteResult, not through showPhotos.
     */
    interface GalleryPresenter<V extends GalleryView> extends MvpPresenter<V> {

        /**
         * Reloads photos and delivers them through showPhotos, or through showEmptyState on
         * failure.
         */
        void refresh();

        void deletePhotos(List<IPhoto> photos);

        void trackEvent(String name);

        void trackEventWithParams(String name, Bundle params);
    }
}
