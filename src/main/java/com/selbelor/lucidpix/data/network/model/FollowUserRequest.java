package com.selbelor.lucidpix.data.network.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows, or if already followed unfollows, the user with targetUserId.
 */
public final class FollowUserRequest {

    private final String token;
    private final String targetUserId;

    public FollowUserRequest(String token, String targetUserId) {
        this.token = token;
        this.targetUserId = targetUserId;
    }

    /**
     * The JSON body of the request.
     */
    public Map<String, Object> build() {
        Map<String, Object> body = new HashMap<>();
        body.put("token", token);
        body.put("target_user_id", targetUserId);
        return body;
    }
}
