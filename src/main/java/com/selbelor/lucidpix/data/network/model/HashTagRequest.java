package com.selbelor.lucidpix.data.network.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for hashtags that suit a Base64 encoded image.
 */
public final class HashTagRequest {

    private final String token;
    private final String image;

    public HashTagRequest(String token, String image) {
        this.token = token;
        this.image = image;
    }

    /**
     * The JSON body of the request.
     */
    public Map<String, Object> build() {
        Map<String, Object> body = new HashMap<>();
        body.put("token", token);
        body.put("image", image);
        return body;
    }
}
