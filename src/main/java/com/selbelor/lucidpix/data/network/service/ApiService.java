package com.selbelor.lucidpix.data.network.service;

import com.selbelor.lucidpix.data.network.model.FollowUserResponse;
import com.selbelor.lucidpix.data.network.model.GalleryResponse;
import com.selbelor.lucidpix.data.network.model.NotificationResponse;
import com.selbelor.lucidpix.data.network.model.PostResponse;
import com.selbelor.lucidpix.data.network.model.ProfileResponse;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Gallery and social calls of the API. Each body is the map a request model builds.
 */
public interface ApiService {

    @POST("gallery")
    Observable<GalleryResponse> getGallery(@Body Map<String, Object> body);

    @POST("post")
    Observable<PostResponse> getPost(@Body Map<String, Object> body);

    @POST("follow")
    Observable<FollowUserResponse> followUser(@Body Map<String, Object> body);

    @POST("profile")
    Observable<ProfileResponse> getProfile(@Body Map<String, Object> body);

    /**
     * The response body is passed on as plain text.
     */
    @POST("like")
    Observable<String> postLike(@Body Map<String, Object> body);

    @POST("notifications")
    Observable<NotificationResponse> getNotifications(@Body Map<String, Object> body);
}
