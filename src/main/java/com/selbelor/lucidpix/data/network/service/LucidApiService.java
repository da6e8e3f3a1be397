package com.selbelor.lucidpix.data.network.service;

import io.reactivex.Completable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Registration of the caller's token with the API.
 */
public interface LucidApiService {

    @POST("token")
    Completable postToken(@Body Map<String, String> body);
}
