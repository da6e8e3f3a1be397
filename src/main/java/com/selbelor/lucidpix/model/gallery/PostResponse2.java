/*
 * Gson model of a post entry that also reports follow state through IFollowable. Fields are
 * private and boxed, so missing JSON keys leave them null, and only the user id and follow flag
 * have accessors.
 */
package com.selbelor.lucidpix.model.gallery;

import com.google.gson.annotations.SerializedName;

public class PostResponse2 implements IFollowable {

    @SerializedName("user_id")
    private String userId;
    @SerializedName("likes")
    private Integer likes;
    @SerializedName("enable")
    private Boolean enabled;
    @SerializedName("layer")
    private Integer layer;
    @SerializedName("title")
    private String title;
    @SerializedName("user_name")
    private String userName;
    @SerializedName("depth")
    private String depth;
    @SerializedName("fbpostid")
    private String fbPostId;
    @SerializedName("image")
    private String image;
    @SerializedName("location")
    private String location;
    @SerializedName("timestamp")
    private Long timestamp;
    @SerializedName("user_icon")
    private String userIcon;
    @SerializedName("is_follow")
    private Boolean following;

    @Override
    public final boolean isFollowing() {
        // Comparing against Boolean.TRUE makes a missing or null is_follow read as false instead
        // of throwing on unboxing.
        return Boolean.TRUE.equals(following);
    }

    @Override
    public final String getUserId() {
        return userId;
    }
}
