package com.selbelor.lucidpix.data.network.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Uploads an image with its depth map where it has one (both Base64 encoded); it is listed as a post unless private.
 */
public final class UploadImageRequest {

    private final String uploadId;
    private final String jpeg;
    private final String png;
    private final String title;
    private final String imagePath;
    private final String token;
    private final Object clientInfo;
    private final boolean isPublic;

    public UploadImageRequest(String uploadId, String jpeg, String png, String title, String imagePath, String token, Object clientInfo, boolean isPublic) {
        this.uploadId = uploadId;
        this.jpeg = jpeg;
        this.png = png;
        this.title = title;
        this.imagePath = imagePath;
        this.token = token;
        this.clientInfo = clientInfo;
        this.isPublic = isPublic;
    }

    /**
     * The JSON body of the request.
     */
    public Map<String, Object> build() {
        Map<String, Object> body = new HashMap<>();
        body.put("upload_id", uploadId);
        body.put("jpeg", jpeg);
        // A photo without a depth (empty png) is sent without it.
        if (!png.isEmpty()) {
            body.put("png", png);
        }
        body.put("title", title);
        body.put("image_path", imagePath);
        body.put("token", token);
        body.put("client_info", clientInfo);
        // A private post carries "enable" false; a public one leaves it to the API's default.
        if (!isPublic) {
            body.put("enable", false);
        }
        return body;
    }
}
