/*
 * Declares social operations on posts and users: adding, removing and counting likes by post id,
 * and reading the profile, user galleries and a user's name.
 */
package com.selbelor.lucidpix.data.repository.gallery;

import com.selbelor.lucidpix.data.network.model.ProfileResponse;
import com.selbelor.lucidpix.model.gallery.IMessageItem;

import io.reactivex.Observable;

import java.util.List;

public interface SocialSource {

  Observable<ProfileResponse> getProfile();

  Observable<Boolean> addLike(String postId);

  Observable<List<IMessageItem>> getUserGalleries();

  Observable<Boolean> removeLike(String postId);

  Observable<Long> getLikeCount(String postId);

  Observable<String> getUserName(String userId);
}
