package com.selbelor.lucidpix.data.repository.fbfeeds;

import com.selbelor.lucidpix.data.network.LucidApiClient;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;
import retrofit2.http.GET;
import timber.log.Timber;

/**
 * Fetches the Facebook posts of the app's page once, in the background from construction, and
 * keeps them by post id. The listener runs when the fetch has ended, also after a failure.
 */
public final class FbPostFetcher {

  /**
   * The page's posts as the API serves them.
   */
  interface FeedService {
    @GET("fbposts")
    Observable<List<FBPost>> getPosts();
  }

  private final Map<String, FBPost> posts = new ConcurrentHashMap<>();

  public FbPostFetcher(Runnable onFetchFinished) {
    Observable.defer(() -> LucidApiClient.createService(FeedService.class).getPosts())
        .subscribeOn(SchedulerProvider.getInstance().io())
        .doFinally(onFetchFinished::run)
        .subscribe(this::keepPosts, error -> Timber.w(error, "fetch fb posts failed"));
  }

  private void keepPosts(List<FBPost> list) {
    for (FBPost post : list) {
      if (post != null && post.getId() != null) {
        posts.put(post.getId(), post);
      }
    }
    Timber.d("fb posts: %d", posts.size());
  }

  /**
   * Null when no post with that id is known (yet).
   */
  public FBPost getPost(String postId) {
    return posts.get(postId);
  }
}
