/*
 * Retrofit interface with one POST that sends a WebViewerUrlRequest body map and emits the parsed
 * response.
 */
package com.selbelor.lucidpix.data.network.service;

import com.selbelor.lucidpix.data.network.model.WebViewerUrlResponse;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Web-viewer addresses of image pairs.
 */
public interface WebViewerService {

    /**
     * The path is relative to the base URL of the Retrofit instance that creates this service.
     */
    @POST("webviewer")
    Observable<WebViewerUrlResponse> getWebViewerUrl(@Body Map<String, Object> body);
}
