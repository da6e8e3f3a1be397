/*
 * Creates Retrofit service proxies against a base URL read from preferences, falling back to a
 * default when none is stored. One static Retrofit instance is cached and rebuilt when that URL
 * changes, and its client's timeouts come from remote config.
 */
package com.selbelor.lucidpix.data.network;

import timber.log.Timber;

import android.text.TextUtils;

import com.selbelor.lucidpix.data.config.RemoteConfigManager;
import com.selbelor.lucidpix.data.preferences.AppPreferences;
import com.selbelor.lucidpix.utils.NetworkUtils;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public final class LucidApiClient {

    private static Retrofit retrofit = null;

    public static <T> T createService(Class<T> serviceClass) {
        // Rebuilt when none exists or when the current base URL no longer equals `retrofit.baseUrl()`, so
        // a changed preference takes effect on the next call.
        if (retrofit == null || !retrofit.baseUrl().equals(HttpUrl.get(getBaseUrl()))) {

            // Values below 3000 are raised to 3000, so an unset or zero setting still gives a
            // usable timeout: 0 becomes 3000, while 8000 is kept.
            long LucidApiTimeout = RemoteConfigManager.getInstance().remoteConfig.getLong("lucid_api_timeout_ms");
            if (LucidApiTimeout < 3000) {
                LucidApiTimeout = 3000;
            }
            int apiTimeout = (int) LucidApiTimeout;
            Timber.d("LucidApiClient ApiTimeout = %d", apiTimeout);

            OkHttpClient httpClient = OkHttpClientFactory.createClient(apiTimeout,apiTimeout);

            retrofit = new Retrofit.Builder()
                    .baseUrl(getBaseUrl())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(httpClient)
                    .build();
        }
        return retrofit.create(serviceClass);
    }

    public static String getBaseUrlKey() {
        // This comes from the same preference-or-default URL that createService uses, so it
        // follows preference changes too.
        return NetworkUtils.getHostFromUrl(getBaseUrl());
    }

    private static String getBaseUrl() {
        AppPreferences preferences = AppPreferences.getInstance();
        String baseUrl = preferences.getApiBaseUrl();
        // Null and empty preference values both fall back to the default. Retrofit requires a base
        // URL ending in '/', as the default does.
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = "https://api.photoapp.example/";
        }
        return baseUrl;
    }

}
