package com.selbelor.lucidpix.data.repository.gallery;

import com.selbelor.lucidpix.data.network.model.ProfileResponse;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.model.gallery.IMessageItem;

import io.reactivex.o;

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
  o<List<IGalleryItem<?>>> getFeedItems();

  /**
   * The answer is based on the post linked to the item.
   */
  o<Boolean> getFollowStatus(IGalleryItem<?> mIGalleryItem);

  /**
   * follow=true marks the item followed and false undoes it. The Boolean reports the outcome.
   */
  o<Boolean> setFollowStatus(IGalleryItem<?> mIGalleryItem, boolean follow);

  /**
   * Returns items already loaded together with the next page.
   */
  o<List<IGalleryItem<?>>> getPagedItems();

  o<String> getAuthorName(IGalleryItem<?> mIGalleryItem);

  o<ProfileResponse> getProfile();

  o<List<IMessageItem>> getUserGalleries();
}
