/*
 * Gson model of a post's details: ids, likes, title, author, image and depth paths, location,
 * timestamp and flags, each mapped from the JSON key in its annotation. Primitive fields stay 0 or
 * false when a key is missing, while strings stay null. layer is private with no accessor.
 */
package com.selbelor.lucidpix.model.gallery;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public final class PostDetail {
    @SerializedName("id")
    public String itemId;

    @SerializedName("likes")
    public int likes;

    @SerializedName("enable")
    public boolean enabled;

    @SerializedName("layer")
    private int layer;

    @SerializedName("title")
    public String title;

    @SerializedName("user_name")
    public String userName;

    @SerializedName("depth")
    public String depth;

    @SerializedName("image")
    public String image;

    @SerializedName("location")
    public String location;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("user_icon")
    public String userIcon;

    @SerializedName("user_id")
    public String userId;

    @SerializedName("user_liked")
    public boolean userLiked;

    @SerializedName("fbpostid")
    public String fbPostId;

    @SerializedName("type")
    public String type;

    @SerializedName("bg_image")
    public String bgImage;

    @SerializedName("fg_image")
    public String fgImage;

    @SerializedName("is_superuser")
    public boolean superUser;
}
