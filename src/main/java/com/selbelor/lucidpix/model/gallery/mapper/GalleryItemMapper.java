package com.selbelor.lucidpix.model.gallery.mapper;

import com.google.gson.Gson;
import com.selbelor.lucidpix.model.gallery.AnalyticsEvent;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.model.gallery.PostDetail;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Turns Firestore post documents (document id in name, fields in params) into gallery items. The
 * fields carry the same keys as the gallery API's posts, so each document is read as a PostDetail
 * and mapped by GalleryPostMapper.
 */
public final class GalleryItemMapper {

  private static final Gson GSON = new Gson();

  private GalleryItemMapper() {
  }

  /**
   * Returns null for a null document or when its fields can't be read; the exception is logged.
   */
  private static IGalleryItem<String> mapItem(AnalyticsEvent doc) {
    if (doc == null || doc.params == null) {
      return null;
    }
    try {
      PostDetail post = GSON.fromJson(GSON.toJsonTree(doc.params), PostDetail.class);
      post.itemId = doc.name;
      return GalleryPostMapper.map(post);
    } catch (Exception e) {
      Timber.e(e, "GalleryItemMapper error: %s", doc.name);
      return null;
    }
  }

  /**
   * Documents that fail to map are dropped, so the result may be shorter than the input.
   */
  public static List<IGalleryItem<String>> mapItems(List<AnalyticsEvent> docs) {
    List<IGalleryItem<String>> items = new ArrayList<>();
    for (AnalyticsEvent doc : docs) {
      IGalleryItem<String> item = mapItem(doc);
      if (item != null) {
        items.add(item);
      }
    }
    return items;
  }
}
