/*
 * Gson fills tags from the "tags" key, and it stays null when the response lacks that key.
 */
package com.selbelor.lucidpix.data.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Hashtags suggested for an image.
 */
public final class HashTagResponse {

    @SerializedName("tags")
    private List<String> tags;

    public List<String> getTags() {
        return tags;
    }
}
