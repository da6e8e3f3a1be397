package com.selbelor.lucidpix.data.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Builds the HTTP clients used for API calls and file downloads.
 */
public final class OkHttpClientFactory {

    private OkHttpClientFactory() {
    }

    /**
     * Both timeouts are in milliseconds.
     */
    public static OkHttpClient createClient(int connectTimeoutMs, int readTimeoutMs) {
        return new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }
}
