/*
 * Holds one Facebook post as Gson reads it from the API's fbposts list: the permalink and the
 * reaction and comment totals, which stay 0 when the JSON lacks them.
 */
package com.selbelor.lucidpix.data.repository.fbfeeds;

import com.google.gson.annotations.SerializedName;

/**
 * A Facebook post of the app's page: its reaction and comment totals and its permalink.
 */
public final class FBPost {

  /**
   * FbPostFetcher keys posts by this id and skips a post whose id is null, so every stored post
   * has one.
   */
  @SerializedName("id")
  private String id;

  @SerializedName("permalink_url")
  private String permalink_url;

  @SerializedName("reactions_total_count")
  private long reactionsTotalCount;

  @SerializedName("comment_count")
  private long commentCount;

  public String getId() {
    return id;
  }

  public String getPermalink_url() {
    return permalink_url;
  }

  public long getReactionsTotalCount() {
    return reactionsTotalCount;
  }

  public long getCommentCount() {
    return commentCount;
  }

  @Override
  public String toString() {
    return "FBPost{id=" + id + ", reactions=" + reactionsTotalCount + ", comments=" + commentCount
        + ", url=" + permalink_url + "}";
  }
}
