package com.selbelor.lucidpix.ui.community.nav.home;

import com.selbelor.lucidpix.data.repository.gallery.GalleryLoader;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.ui.base.BaseView;
import com.selbelor.lucidpix.ui.base.MvpPresenter;

import java.util.List;

/**
 * Contract of the community feed: the presenter loads the feed and its pages, likes items and
 * opens an item; the view shows them.
 */
public interface GalleryContract {

  interface View extends BaseView {

    /**
     * The whole list to show; each page load hands over the items loaded so far.
     */
    void setItems(List items);

    void showLoading();

    void hideLoading();

    /**
     * Opens the item in the viewer with its image and depth map as local file paths.
     */
    void openViewer(String imagePath, String depthPath, IGalleryItem item, int position);
  }

  interface Presenter<V extends View> extends MvpPresenter<V>, GalleryLoader {

    void loadGallery();

    void loadMore();

    <P> void openItem(IGalleryItem<P> item, int position);

    <P> void likeItem(IGalleryItem<P> item, boolean likeStatus);

    void addLoadingListener(LoadingListener listener);

    void removeLoadingListener(LoadingListener listener);
  }
}
