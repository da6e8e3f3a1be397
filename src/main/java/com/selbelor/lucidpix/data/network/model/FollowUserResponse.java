package com.selbelor.lucidpix.data.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * The outcome of a follow request, as a message for the user.
 */
public final class FollowUserResponse {

    @SerializedName("result")
    private String result;

    public String getResult() {
        return result;
    }
}
