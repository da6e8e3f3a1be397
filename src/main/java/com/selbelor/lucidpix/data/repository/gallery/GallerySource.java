package com.selbelor.lucidpix.data.repository.gallery;

import com.selbelor.lucidpix.model.gallery.IFollowable;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;

import io.reactivex.Observable;

import java.util.List;

/**
 * Common contract for sources for fetching gallery item contents.
 */
public interface GallerySource<T> {

  Observable<List<IGalleryItem<T>>> getItems();

  Observable<IFollowable> getPostDetails(String postId);

  /**
   * The page after those already returned. A source with no more pages may give an empty list.
   */
  Observable<List<IGalleryItem<T>>> getNextItems();
}
