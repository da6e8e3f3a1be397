package com.selbelor.lucidpix.data.network;

import timber.log.Timber;

import android.text.TextUtils;

import com.selbelor.lucidpix.data.preferences.AppPreferences;
import com.selbelor.lucidpix.utils.NetworkUtils;

import okhttp3.s;
import okhttp3.w;

import retrofit2.adapter.rxjava2.g;
import retrofit2.r;

public final class LucidApiClient {

    /**
     * One cached instance is shared by all callers, with no synchronization.
     */
    private static r retrofit = null;

    public static <T> T createService(Class<T> serviceClass) {
        // Rebuilt when none exists or when the current base URL no longer equals `retrofit.b`, so
        // a changed preference takes effect on the next call.
        if (retrofit == null || !retrofit.b.equals(s.e(getBaseUrl()))) {

            long LucidApiTimeout = AppPreferences.getInstance().config.getLong("lucid_api_timeout_ms");
            // Timeouts below 3000 ms are raised to 3000, and the same value is used for both
            // client timeouts.
            if (LucidApiTimeout < 3000) {
                LucidApiTimeout = 3000;
            }
            int apiTimeout = (int) LucidApiTimeout;
            Timber.d("LucidApiClient ApiTimeout = %d", apiTimeout);

            w httpClient = OkHttpClientFactory.createClient(apiTimeout,apiTimeout);

            retrofit = new r.a_2()
                    .a(getBaseUrl())
                    .a(new retrofit2.a.b.c())
                    .a(retrofit2.a.a.a_2.a())
                    .a(new g())
                    .a(httpClient)
                    .a();
        }
        return retrofit.a(serviceClass);
    }

    public static String getBaseUrlKey() {
        return NetworkUtils.getHostFromUrl(getBaseUrl());
    }

    private static String getBaseUrl() {
        AppPreferences preferences = AppPreferences.getInstance();
        String baseUrl = preferences.getApiBaseUrl();
        // A null or empty preference falls back to the default host.
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = "https://api.photoapp.example/";
        }
        return baseUrl;
    }

}
