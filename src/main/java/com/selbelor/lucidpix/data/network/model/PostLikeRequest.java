package com.selbelor.lucidpix.data.network.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Likes, or if already liked unlikes, a post. env names the server environment.
 */
public final class PostLikeRequest {

    private final String token;
    private final String env;
    private final String postId;

    public PostLikeRequest(String token, String env, String postId) {
        this.token = token;
        this.env = env;
        this.postId = postId;
    }

    /**
     * The JSON body of the request.
     */
    public Map<String, Object> build() {
        Map<String, Object> body = new HashMap<>();
        body.put("token", token);
        body.put("env", env);
        body.put("post_id", postId);
        return body;
    }
}
