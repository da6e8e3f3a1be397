package com.selbelor.lucidpix.data.network.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for the web-viewer URL of an image pair (the front and back image).
 */
public final class WebViewerUrlRequest {

    private final String token;
    private final String projectId;
    private final String asset;

    public WebViewerUrlRequest(String token, String projectId, String asset) {
        this.token = token;
        this.projectId = projectId;
        this.asset = asset;
    }

    /**
     * The JSON body of the request.
     */
    public Map<String, Object> build() {
        Map<String, Object> body = new HashMap<>();
        body.put("token", token);
        body.put("project_id", projectId);
        body.put("asset", asset);
        return body;
    }
}
