package com.selbelor.lucidpix.data.network.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for the caller's notifications.
 */
public final class NotificationRequest {

    private final String token;

    public NotificationRequest(String token) {
        this.token = token;
    }

    /**
     * The JSON body of the request.
     */
    public Map<String, Object> build() {
        Map<String, Object> body = new HashMap<>();
        body.put("token", token);
        return body;
    }
}
