package com.selbelor.lucidpix.model.gallery.mapper;

import android.text.TextUtils;

import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.model.gallery.PostDetail;
import com.selbelor.lucidpix.model.gallery.PostGalleryItem;

/**
 * Turns a post of the gallery API into a gallery item. The post id becomes the item's title (the
 * feed repository keys likes and follow lookups by it), the post's title its subtitle, the
 * author's id its owner name and the linked Facebook post id its owner id. The like count goes
 * into the item's timestamp, which the feed raises by further likes; the post time is createdAt.
 */
public final class GalleryPostMapper {

  private GalleryPostMapper() {
  }

  /**
   * Returns null for a null post or a post without an id.
   */
  public static IGalleryItem<String> map(PostDetail post) {
    if (post == null || TextUtils.isEmpty(post.itemId)) {
      return null;
    }
    return new PostGalleryItem.PostGalleryItemBuilder(post.itemId)
        .setSubtitle(post.title)
        .setImage(post.image)
        .setDepthImage(post.depth)
        .setBgImage(post.bgImage)
        .setFgImage(post.fgImage)
        .setDisplayName(post.userName)
        .setIcon(post.userIcon)
        .setOwnerName(post.userId)
        .setOwnerId(post.fbPostId)
        .setTimestamp(post.likes)
        .setCreatedAt(post.timestamp)
        .setLiked(post.userLiked)
        .item;
  }
}
