package com.selbelor.lucidpix.ui.share2gallery;

import com.selbelor.lucidpix.ui.base.BaseView;

/**
 * Posting a chosen colour and depth pair with a title to the community.
 */
public interface Share2GalleryContract {

    interface View extends BaseView {

        void showLoading();

        void hideLoading();

        void showResult(boolean succeed);
    }

    interface Presenter<V extends View> {

        void onAttach(V view);

        void onDetach();

        void submit(String colorPath, String depthPath, String title);
    }
}
