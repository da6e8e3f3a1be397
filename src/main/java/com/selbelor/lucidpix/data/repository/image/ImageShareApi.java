package com.selbelor.lucidpix.data.repository.image;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

/**
 * Hashtags for an image, and upload, update and share of images with the API. Each Boolean
 * reports whether the API took the request.
 */
public interface ImageShareApi {

    Observable<List<String>> getHashTags(String image);

    Observable<Boolean> uploadImage(String uploadId, String jpegImagePath, String pngImagePath, String title, String imagePath);

    Observable<Boolean> saveImage(String imageId, String imagePath, String imageTitle);

    Observable<Boolean> updateImage(String uploadImageId, String imageTitle, String imagePath);

    /**
     * Records where an uploaded image was shared to and from which feature.
     */
    Observable<Boolean> updateShareInfo(String uploadImageId, String shareChannel, String feature);

    Observable<Boolean> postImage(String uploadId, String jpegImagePath, String pngImagePath, String title, String imagePath, boolean isPublic);

    Observable<Boolean> shareImage(String jpegPath, String pngPath, String imageId, boolean didRemoveLogo, Map<String, Boolean> extraProperty);
}
