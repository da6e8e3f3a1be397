package com.selbelor.lucidpix.model.gallery.mapper;

import com.google.gson.Gson;
import com.selbelor.lucidpix.data.network.model.PostResponse;
import com.selbelor.lucidpix.model.gallery.IFollowable;
import com.selbelor.lucidpix.model.gallery.PostResponse2;

/**
 * Reads a post of the API as the followable post model; both carry the same JSON keys.
 */
public final class PostResponseMapper {

  private static final Gson GSON = new Gson();

  private PostResponseMapper() {
  }

  public static IFollowable map(PostResponse response) {
    return GSON.fromJson(GSON.toJsonTree(response), PostResponse2.class);
  }
}
