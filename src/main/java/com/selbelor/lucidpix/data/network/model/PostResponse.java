package com.selbelor.lucidpix.data.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * One post as the API returns it, with whether the caller follows its author. Boxed types stay
 * null when a key is missing from the JSON.
 */
public final class PostResponse {

    @SerializedName("id")
    public String id;
    @SerializedName("user_id")
    public String userId;
    @SerializedName("likes")
    public Integer likes;
    @SerializedName("enable")
    public Boolean enabled;
    @SerializedName("layer")
    public Integer layer;
    @SerializedName("title")
    public String title;
    @SerializedName("user_name")
    public String userName;
    @SerializedName("depth")
    public String depth;
    @SerializedName("fbpostid")
    public String fbPostId;
    @SerializedName("image")
    public String image;
    @SerializedName("location")
    public String location;
    @SerializedName("timestamp")
    public Long timestamp;
    @SerializedName("user_icon")
    public String userIcon;
    @SerializedName("is_follow")
    public Boolean isFollow;

    public Boolean getIsFollow() {
        return isFollow;
    }

    public String getUserId() {
        return userId;
    }
}
