package com.selbelor.lucidpix.data.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * The web-viewer address of an image pair.
 */
public final class WebViewerUrlResponse {

    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
