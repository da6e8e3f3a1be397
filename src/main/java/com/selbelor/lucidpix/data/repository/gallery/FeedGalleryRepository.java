/*
 * Builds the gallery lists shown to the user by combining a primary feed source, a fallback source
 * and a social source. getFeedItems loads the first page, uses the fallback items when that page
 * is empty, drops repeated titles, attaches like counts and Facebook post data, and stores the
 * result in cachedItems. getPagedItems puts that cache in front of the next feed page, so
 * getFeedItems must run before any paging. Follow, like, author and profile calls go straight to a
 * source, keyed by the item's title or owner name.
 */
package com.selbelor.lucidpix.data.repository.gallery;

import android.text.TextUtils;

import timber.log.Timber;
import com.selbelor.lucidpix.data.config.RemoteConfigManager;
import com.selbelor.lucidpix.data.network.model.ProfileResponse;
import com.selbelor.lucidpix.data.repository.fbfeeds.FBPost;
import com.selbelor.lucidpix.data.repository.fbfeeds.FbPostFetcher;
import com.selbelor.lucidpix.model.gallery.DrawableGalleryItem;
import com.selbelor.lucidpix.model.gallery.IFollowable;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.model.gallery.IMessageItem;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.List;

public final class FeedGalleryRepository<DG, RG> implements GalleryRepository<DG, RG> {

  private GallerySource<DG> fallbackSource;
  private GallerySource<RG> feedSource;
  private SocialSource profileSource;
  private FbPostFetcher fbPostFetcher;
  /**
   * Last list produced by getFeedItems or getPagedItems; getPagedItems emits it again ahead of
   * each new page, so it grows page by page.
   */
  private List<IGalleryItem<?>> cachedItems;

  public FeedGalleryRepository(GallerySource<DG> fallbackSource,
      GallerySource<RG> feedSource,
      SocialSource profileSource) {
    this.fallbackSource = fallbackSource;
    this.feedSource = feedSource;
    this.profileSource = profileSource;
    // The finish callback only logs; enrichItem reads posts from this fetcher by the item's owner
    // id.
    fbPostFetcher = new FbPostFetcher(FeedGalleryRepository::logFetchFinished);
  }

  private static Boolean extractFollowStatus(IFollowable followable) throws Exception {
    Timber.d("getFollowStatus [%b]",followable.isFollowing());
    Timber.d("getFollowStatus postUId[%s]",followable.getUserId());
    return followable.isFollowing();
  }

  private static void logFetchFinished() {
    Timber.d("fetch feed finished");
  }

  @Override public final Observable<List<IGalleryItem<?>>> getFeedItems() {
    // Each list from feedSource is flattened to single items, or replaced by the fallback items
    // when it is empty; distinct then keeps only the first item for each title, so two items
    // titled "snow" become one.
    return feedSource.getItems()
        .flatMap(this::fallbackIfEmpty)
        .distinct(IGalleryItem::getTitle)
        .flatMap(this::enrichItemForFeed)
        .toList()
        .<List<IGalleryItem<?>>>map(this::rememberItems)
        .toObservable();
  }

  @Override public final Observable<Boolean> getFollowStatus(IGalleryItem<?> mIGalleryItem) {
    Timber.d("getFollowStatus mIGalleryItem.AuthorId[%s]",mIGalleryItem.getOwnerName());
    String postId = mIGalleryItem.getTitle();
    Timber.d("getFollowStatus mIGalleryItem.postId[%s]",postId);
    // For a DrawableGalleryItem the title is replaced by the remote-config post id, so follow
    // status for every built-in item is looked up on that one post.
    if (mIGalleryItem instanceof DrawableGalleryItem) {
      postId = RemoteConfigManager.getInstance().remoteConfig.getString("lucid_gallery_post_id");
    }
    Timber.d("getFollowStatus mIGalleryItem.final.PostId[%s]",postId);
    return feedSource.getPostDetails(postId)
            .map(FeedGalleryRepository::extractFollowStatus);
  }

  /**
   * The like is stored on the post keyed by the item's title.
   */
  @Override public final Observable<Boolean> setLikeStatus(IGalleryItem<?> mIGalleryItem, boolean like) {
    if (like) {
      return profileSource.addLike(mIGalleryItem.getTitle());
    }

    return profileSource.removeLike(mIGalleryItem.getTitle());
  }

  @Override public final Observable<List<IGalleryItem<?>>> getPagedItems() {
    // The cached items come first in the concat, so when a new page repeats a title the cached
    // copy is kept and the new one dropped. Observable.just rejects null, so cachedItems must
    // already be set by getFeedItems.
    return Observable.concat(Observable.<List<IGalleryItem<?>>>just(cachedItems), feedSource.getNextItems()
        .flatMap(Observable::fromIterable)
        .distinct(IGalleryItem::getTitle)
        .flatMap(this::enrichFeedItem)
        .toList().toObservable())
        .flatMap(Observable::fromIterable)
        .distinct(IGalleryItem::getTitle)
        .toList()
        .<List<IGalleryItem<?>>>map(this::cacheGalleryItems)
        .toObservable();
  }

  @Override public Observable<String> getAuthorName(IGalleryItem<?> mIGalleryItem) {
    return profileSource.getUserName(mIGalleryItem.getOwnerName());
  }

  @Override public final Observable<ProfileResponse> getProfile() {
    return profileSource.getProfile();
  }

  @Override public Observable<List<IMessageItem>> getUserGalleries() {
    return profileSource.getUserGalleries();
  }

  private List cacheGalleryItems(List galleryItems) throws Exception {
    Timber.d("getNextPagedGalleryItems: all %d", galleryItems.size());
    cachedItems = galleryItems;
    return galleryItems;
  }

  private List rememberItems(List items) throws Exception {
    cachedItems = items;
    return items;
  }

  private Observable<IGalleryItem<?>> withLikeCount(IGalleryItem<?> mIGalleryItem) {
    // Each item costs one like-count request and moves on only after that count arrives.
    return profileSource.getLikeCount(mIGalleryItem.getTitle()).map(likeCount -> enrichItem(mIGalleryItem, likeCount));
  }

  // Adds Facebook reactions, comment count and permalink of the linked post to the item.
  private IGalleryItem enrichItem(IGalleryItem mIGalleryItem,Long likeCount) throws Exception {
    long likes = 0, comments = 0;
    String postUrl = "";
    // The owner id is used as the Facebook post id; an empty id skips every lookup and leaves
    // likes and comments at 0 and the URL empty.
    String postId = mIGalleryItem.getOwnerId();
    FBPost fbPost;
    if (!TextUtils.isEmpty(postId) && (fbPost = fbPostFetcher.getPost(postId)) != null) {
      Timber.d("fbPost id:" + postId + ", data:" + fbPost);
      likes = fbPost.getReactionsTotalCount();
    }
    // The timestamp is raised by both totals: a timestamp of 100 with 3 reactions and 2 likes
    // becomes 105.
    mIGalleryItem.setTimestamp(mIGalleryItem.getTimestamp() + likes + likeCount);

    if (!TextUtils.isEmpty(postId) && (fbPost = fbPostFetcher.getPost(postId)) != null) {
      Timber.d("fbPost id:" + postId + ", data:" + fbPost);
      comments = fbPost.getCommentCount();
    }
    // The comment count goes into the modified-time field, or 0 when no post is found.
    mIGalleryItem.setModifiedTime(comments);

    if (!TextUtils.isEmpty(postId) && (fbPost = fbPostFetcher.getPost(postId)) != null) {
      Timber.d("fbPost id:" + postId + ", data:" + fbPost);
      postUrl = fbPost.getPermalink_url();
    }
    mIGalleryItem.setDescription(postUrl);
    String description = "Fb postId:" + postId + ", likes:" + likes + ", comments:" + comments + ", url:" + postUrl;
    Timber.d(description);
    return mIGalleryItem;
  }

  private ObservableSource<? extends IGalleryItem<?>> fallbackIfEmpty(List i) throws Exception {
    // An empty page is replaced by all of fallbackSource's items; a non-empty page is used as it
    // is and never mixed with fallback items.
    if (i.isEmpty()) {
      return fallbackSource.getItems().flatMap(Observable::fromIterable);
    } else {
      return Observable.fromIterable(i);
    }
  }

  private ObservableSource<IGalleryItem<?>> enrichFeedItem(IGalleryItem<?> mIGalleryItem) throws Exception {
    return withLikeCount(mIGalleryItem);
  }

  private ObservableSource<IGalleryItem<?>> enrichItemForFeed(IGalleryItem<?> mIGalleryItem) throws Exception {
    return withLikeCount(mIGalleryItem);
  }
}
