package com.selbelor.lucidpix.data.repository.gallery;

import com.selbelor.lucidpix.data.network.model.ProfileResponse;
import com.selbelor.lucidpix.model.gallery.IMessageItem;

import io.reactivex.o;

import java.util.List;

/**
 * Likes are keyed by post id. The gallery repository passes item titles as those ids.
 */
public interface SocialSource {

  o<ProfileResponse> getProfile();

  o<Boolean> addLike(String postId);

  o<List<IMessageItem>> getUserGalleries();

  o<Boolean> removeLike(String postId);

  o<Long> getLikeCount(String postId);

  o<String> getUserName(String userId);
}
