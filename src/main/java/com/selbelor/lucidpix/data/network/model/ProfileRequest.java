package com.selbelor.lucidpix.data.network.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for the counts of a user's profile.
 */
public final class ProfileRequest {

    private final String token;
    private final String userId;

    public ProfileRequest(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    /**
     * The JSON body of the request.
     */
    public Map<String, Object> build() {
        Map<String, Object> body = new HashMap<>();
        body.put("token", token);
        body.put("user_id", userId);
        return body;
    }
}
