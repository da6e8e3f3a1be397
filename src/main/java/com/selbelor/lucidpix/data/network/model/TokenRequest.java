package com.selbelor.lucidpix.data.network.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the caller's token with the API.
 */
public final class TokenRequest {

    private final String token;

    public TokenRequest(String token) {
        this.token = token;
    }

    /**
     * The JSON body of the request.
     */
    public Map<String, String> build() {
        Map<String, String> body = new HashMap<>();
        body.put("token", token);
        return body;
    }
}
