package com.selbelor.lucidpix.data.network.service;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Upload and update of images. The response bodies are passed on as plain text.
 */
public interface ImageService {

    @POST("image/upload")
    Observable<String> uploadImage(@Body Map<String, Object> body);

    @POST("image/update")
    Observable<String> updateImage(@Body Map<String, Object> body);
}
