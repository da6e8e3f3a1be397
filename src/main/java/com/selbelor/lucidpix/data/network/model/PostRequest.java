package com.selbelor.lucidpix.data.network.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for one post with the caller's follow state of its author.
 */
public final class PostRequest {

    private final String token;
    private final String postId;

    public PostRequest(String token, String postId) {
        this.token = token;
        this.postId = postId;
    }

    /**
     * The JSON body of the request.
     */
    public Map<String, Object> build() {
        Map<String, Object> body = new HashMap<>();
        body.put("token", token);
        body.put("post_id", postId);
        return body;
    }
}
