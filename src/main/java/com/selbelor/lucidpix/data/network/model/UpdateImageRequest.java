package com.selbelor.lucidpix.data.network.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Changes the title and image path of an uploaded image, or records where it was shared (channel)
 * and from which feature. Fields left null are not sent, and the server keeps their values.
 */
public final class UpdateImageRequest {

    private final String uploadId;
    private final String token;
    private final String title;
    private final String imagePath;
    private String shareChannel;
    private String feature;

    public UpdateImageRequest(String uploadId, String token, String title, String imagePath) {
        this.uploadId = uploadId;
        this.token = token;
        this.title = title;
        this.imagePath = imagePath;
    }

    public UpdateImageRequest withShareInfo(String shareChannel, String feature) {
        this.shareChannel = shareChannel;
        this.feature = feature;
        return this;
    }

    /**
     * The JSON body of the request.
     */
    public Map<String, Object> build() {
        Map<String, Object> body = new HashMap<>();
        body.put("upload_id", uploadId);
        body.put("token", token);
        body.put("title", title);
        body.put("image_path", imagePath);
        body.put("share_channel", shareChannel);
        body.put("feature", feature);
        return body;
    }
}
