package com.selbelor.lucidpix.data.network.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for one page of the public gallery; pages start at 1.
 */
public final class GalleryRequest {

    private final String token;
    private final int page;

    public GalleryRequest(String token, int page) {
        this.token = token;
        this.page = page;
    }

    /**
     * The JSON body of the request.
     */
    public Map<String, Object> build() {
        Map<String, Object> body = new HashMap<>();
        body.put("token", token);
        body.put("page", page);
        return body;
    }
}
