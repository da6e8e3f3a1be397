package com.selbelor.lucidpix.data.repository.gallery.local;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.gallery.GallerySource;
import com.selbelor.lucidpix.model.gallery.DrawableGalleryItem;
import com.selbelor.lucidpix.model.gallery.IFollowable;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;

import io.reactivex.o;

import java.util.ArrayList;
import java.util.List;

/**
 * Repository class that handles a local source of contents.
 */

public final class LocalGallerySource implements GallerySource<Integer> {

  /**
   * Built once in the constructor and not modified afterwards.
   */
  private List<IGalleryItem<Integer>> items;

  /**
   * Bundled items, each named by a fixed key such as "cheers". They are DrawableGalleryItem, so
   * the feed repository looks up their follow status under a stored post id rather than their
   * title.
   */
  public LocalGallerySource() {
    List<IGalleryItem<Integer>> list = new ArrayList<>();
    list.add(new DrawableGalleryItem("cheers", "Beer Cheers",
        R.drawable.cheers,
        R.drawable.cheers_bg,
        R.drawable.cheers_demo,
        R.drawable.cheers_depth,
        109L));
    list.add(new DrawableGalleryItem("sample5", "Manatees", R.drawable.sample5,
            R.drawable.sample5_depth, 55L, 1578542815830L));
    list.add(new DrawableGalleryItem("sample7", "Composer", R.drawable.sample7,
            R.drawable.sample7_depth, 22L, 1578542815830L));
    list.add(new DrawableGalleryItem("sample3", "Flying Dog", R.drawable.sample3,
            R.drawable.sample3_depth, 573L, 1578242815830L));
    list.add(new DrawableGalleryItem("snow", "Winter Snow", R.drawable.snow,
            R.drawable.snow_bg, R.drawable.snow_demo, R.drawable.snow_depth, 2341L));
    list.add(new DrawableGalleryItem("sample4", "Girls", R.drawable.sample4,
            R.drawable.sample4_depth, 34L, 1578442815830L));
    this.items = list;
  }

  @Override
  public o<List<IGalleryItem<Integer>>> getItems() {
    return o.<List<IGalleryItem<Integer>>>a(this.items);
  }

  @Override public o<IFollowable> getPostDetails(String postId) {
    return o.a(new UnsupportedOperationException());
  }

  /**
   * This source has no paging. There is never a next page, so an empty list is passed every time.
   */
  @Override
  public o<List<IGalleryItem<Integer>>> getNextItems() {
    return o.<List<IGalleryItem<Integer>>>a(new ArrayList<>());
  }
}
