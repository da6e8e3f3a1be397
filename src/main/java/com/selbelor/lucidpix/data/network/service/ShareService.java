package com.selbelor.lucidpix.data.network.service;

import com.selbelor.lucidpix.data.network.model.HashTagResponse;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Sharing of images and hashtag suggestions.
 */
public interface ShareService {

    /**
     * The response body is passed on as plain text.
     */
    @POST("image/share")
    Observable<String> shareImage(@Body Map<String, Object> body);

    @POST("hashtags")
    Observable<HashTagResponse> getHashTags(@Body Map<String, Object> body);
}
