package com.selbelor.lucidpix.data.network.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Likes a post (like=true) or takes the like back (like=false). env names the server environment.
 */
public final class PostLikeRequest {

    private final String token;
    private final String env;
    private final String postId;
    private final boolean like;

    public PostLikeRequest(String token, String env, String postId, boolean like) {
        this.token = token;
        this.env = env;
        this.postId = postId;
        this.like = like;
    }

    /**
     * The JSON body of the request.
     */
    public Map<String, Object> build() {
        Map<String, Object> body = new HashMap<>();
        body.put("token", token);
        body.put("env", env);
        body.put("post_id", postId);
        body.put("like", like);
        return body;
    }
}
