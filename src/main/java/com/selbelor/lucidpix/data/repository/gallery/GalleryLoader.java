package com.selbelor.lucidpix.data.repository.gallery;

/**
 * Tells whether a page of the gallery is being loaded.
 */
public interface GalleryLoader {

  boolean isLoadingMore();
}
