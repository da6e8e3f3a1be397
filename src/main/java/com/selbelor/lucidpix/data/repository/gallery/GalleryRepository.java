package com.selbelor.lucidpix.data.repository.gallery;

import com.selbelor.lucidpix.data.network.model.ProfileResponse;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.model.gallery.IMessageItem;

import io.reactivex.Observable;

import java.util.List;

/**
 * The contract for a gallery repository.
 *
 * @param <DG> Data type for local gallery items e.g. (Integer)
 * @param <RG> Data type for remote gallery items e.g. (String)
 */
public interface GalleryRepository<DG, RG> {

  /**
   * In case there is no feed from online, just return the locally available items.
   */
  Observable<List<IGalleryItem<?>>> getFeedItems();

  /**
   * The answer is based on the post linked to the item.
   */
  Observable<Boolean> getFollowStatus(IGalleryItem<?> mIGalleryItem);

  /**
   * like=true marks the item liked and false undoes it. The Boolean reports the outcome.
   */
  Observable<Boolean> setLikeStatus(IGalleryItem<?> mIGalleryItem, boolean like);

  /**
   * Returns items already loaded together with the next page.
   */
  Observable<List<IGalleryItem<?>>> getPagedItems();

  Observable<String> getAuthorName(IGalleryItem<?> mIGalleryItem);

  Observable<ProfileResponse> getProfile();

  Observable<List<IMessageItem>> getUserGalleries();
}
