package com.selbelor.lucidpix.data.network.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares an image with its depth map (both Base64 encoded); it is kept and listed as a post.
 * extraProperty carries further flags of the share, sent as they are.
 */
public final class ShareImageRequest<T> {

    private final String jpeg;
    private final String png;
    private final String token;
    private final String imageId;
    private final boolean didRemoveLogo;
    private final Map<String, T> extraProperty;
    private final Object clientInfo;

    public ShareImageRequest(String jpeg, String png, String token, String imageId, boolean didRemoveLogo, Map<String, T> extraProperty, Object clientInfo) {
        this.jpeg = jpeg;
        this.png = png;
        this.token = token;
        this.imageId = imageId;
        this.didRemoveLogo = didRemoveLogo;
        this.extraProperty = extraProperty;
        this.clientInfo = clientInfo;
    }

    /**
     * The JSON body of the request.
     */
    public Map<String, Object> build() {
        Map<String, Object> body = new HashMap<>();
        body.put("jpeg", jpeg);
        body.put("png", png);
        body.put("token", token);
        body.put("image_id", imageId);
        body.put("did_remove_logo", didRemoveLogo);
        body.put("extra_property", extraProperty);
        body.put("client_info", clientInfo);
        return body;
    }
}
