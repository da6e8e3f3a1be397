/*
 * Exposes a user id and a follow flag for checking follow state.
 */
package com.selbelor.lucidpix.model.gallery;

public interface IFollowable {
    boolean isFollowing();
    String getUserId();
}
