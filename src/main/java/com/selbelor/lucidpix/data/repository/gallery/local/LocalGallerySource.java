/*
 * Serves a fixed list of six built-in gallery items backed by drawable resources. getItems always
 * emits that same list and completes. getNextItems always emits an empty list, so paging adds
 * nothing, and post details are unsupported.
 */
package com.selbelor.lucidpix.data.repository.gallery.local;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.gallery.GallerySource;
import com.selbelor.lucidpix.model.gallery.DrawableGalleryItem;
import com.selbelor.lucidpix.model.gallery.IFollowable;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

/**
 * Repository class that handles a local source of contents.
 */

public final class LocalGallerySource implements GallerySource<Integer> {

  /**
   * Built once in the constructor; getItems hands out this same list instance on every call, so a
   * change made by a receiver shows up on later calls.
   */
  private List<IGalleryItem<Integer>> items;

  public LocalGallerySource() {
    List<IGalleryItem<Integer>> list = new ArrayList<>();
    // Two item forms are used: one takes background, image, depth and demo drawables plus one
    // Long, and the other takes depth and image drawables plus two Longs.
    list.add(new DrawableGalleryItem("cheers", "Beer Cheers",
        (Integer) R.drawable.cheers_bg,
        (Integer) R.drawable.cheers,
        (Integer) R.drawable.cheers_depth,
        (Integer) R.drawable.cheers_demo,
        (Long) 109L));
    list.add(new DrawableGalleryItem("sample5", "Manatees", R.drawable.sample5_depth,
            R.drawable.sample5, 55L, 1578542815830L));
    list.add(new DrawableGalleryItem("sample7", "Composer", R.drawable.sample7_depth,
            R.drawable.sample7, 22L, 1578542815830L));
    list.add(new DrawableGalleryItem("sample3", "Flying Dog", R.drawable.sample3_depth,
            R.drawable.sample3, 573L, 1578242815830L));
    list.add(new DrawableGalleryItem("snow", "Winter Snow", (Integer) R.drawable.snow_bg,
            (Integer) R.drawable.snow, (Integer) R.drawable.snow_depth, (Integer) R.drawable.snow_demo, (Long) 2341L));
    list.add(new DrawableGalleryItem("sample4", "Girls", R.drawable.sample4_depth,
            R.drawable.sample4, 34L, 1578442815830L));
    this.items = list;
  }

  @Override
  public Observable<List<IGalleryItem<Integer>>> getItems() {
    return Observable.<List<IGalleryItem<Integer>>>just(this.items);
  }

  @Override public Observable<IFollowable> getPostDetails(String postId) {
    return Observable.error(new UnsupportedOperationException());
  }

  @Override
  public Observable<List<IGalleryItem<Integer>>> getNextItems() {
    return Observable.<List<IGalleryItem<Integer>>>just(new ArrayList<>());
  }
}
