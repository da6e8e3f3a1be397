/*
 * Gson holder for a profile's counts. The counts are primitive ints, so a missing key reads as 0,
 * while a missing userId stays null.
 */
package com.selbelor.lucidpix.data.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * The counts shown on a user's profile.
 */
public final class ProfileResponse {

    @SerializedName("user_id")
    public String userId;
    @SerializedName("posts")
    public int posts;
    @SerializedName("likes")
    public int likes;
    @SerializedName("followers")
    public int followers;
    @SerializedName("followings")
    public int followings;

    @Override
    public String toString() {
        return "ProfileResponse{userId=" + userId + ", posts=" + posts + ", likes=" + likes
                + ", followers=" + followers + ", followings=" + followings + "}";
    }
}
