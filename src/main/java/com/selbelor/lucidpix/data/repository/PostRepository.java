package com.selbelor.lucidpix.data.repository;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.data.repository.image.ImageShareApi;
import com.selbelor.util.FileUtils;

import java.io.File;

import io.reactivex.Observable;

/**
 * Makes a community post of a colour and depth pair through the image API. As with the upload
 * worker, the colour file's base name is the upload id.
 */
public class PostRepository {

    private final ImageShareApi imageShareApi;

    public PostRepository() {
        this(RepositoryFactory.getInstance(LucidPixApplication.getAppContext()).getImageShareApi());
    }

    public PostRepository(ImageShareApi imageShareApi) {
        this.imageShareApi = imageShareApi;
    }

    /**
     * Emits whether the API took the post; a missing file or token ends in an error.
     */
    public Observable<Boolean> post(String colorPath, String depthPath, String title, boolean isPublic) {
        String uploadId = FileUtils.getBaseName(new File(colorPath).getName());
        return imageShareApi.postImage(uploadId, colorPath, depthPath, title, null, isPublic);
    }
}
