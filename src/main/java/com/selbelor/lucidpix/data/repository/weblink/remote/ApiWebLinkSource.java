/*
 * Resolves a web viewer link for a project asset by chaining three asynchronous steps: a DNS check
 * of the API base URL, a token fetch from the auth repository, then a web viewer service request
 * whose response is mapped to its URL string. Each step runs only after the previous one emits, so
 * a failed check ends the chain with an error: NetworkConnectionException when offline,
 * IllegalAccessException for an empty token. addWebLink stores nothing.
 */
package com.selbelor.lucidpix.data.repository.weblink.remote;

import timber.log.Timber;

import android.text.TextUtils;

import com.selbelor.lucidpix.data.exception.NetworkConnectionException;
import com.selbelor.lucidpix.data.network.LucidApiClient;
import com.selbelor.lucidpix.data.network.model.WebViewerUrlRequest;
import com.selbelor.lucidpix.data.network.model.WebViewerUrlResponse;
import com.selbelor.lucidpix.data.network.service.WebViewerService;
import com.selbelor.lucidpix.data.repository.auth.AuthRepository;
import com.selbelor.lucidpix.data.repository.weblink.WebLinkSource;
import com.selbelor.lucidpix.utils.NetworkUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

public final class ApiWebLinkSource implements WebLinkSource {

    private AuthRepository tokenRepository;

    public ApiWebLinkSource(AuthRepository authRepository) {
        this.tokenRepository = authRepository;
    }

    /**
     * Gate on the DNS result: when the base URL did not resolve, the chain fails here and no token
     * is requested.
     */
    private ObservableSource fetchWebLinkWhenOnline(
            String projectId, String asset, Boolean online) throws
            Exception {
        if (!online) {
            return Observable.error(new NetworkConnectionException("getWebLink dns error"));

        }

        // The token Single is turned into an Observable so it can be flat-mapped into the request.
        return tokenRepository.getToken()
                .toObservable().flatMap((fetchToken) -> requestWebLink(projectId, asset, fetchToken));
    }

    private ObservableSource requestWebLink(String projectId, String asset,
                                   String token) throws Exception {
        // TextUtils.isEmpty treats both null and "" as missing, so neither reaches the server.
        if (TextUtils.isEmpty(token)) {
            return Observable.error(new IllegalAccessException("Token error"));

        }

        // A service instance is created on each call and the response is reduced to its URL.
        return LucidApiClient
                .createService(WebViewerService.class)
                .getWebViewerUrl(new WebViewerUrlRequest(token, projectId, asset)
                        .build())
                .map(WebViewerUrlResponse::getUrl);
    }

    @Override
    public final Observable<String> getWebLink(
            String projectId, String asset) {
        Timber.d("LucidApiWebLinkSource getWebLink");

        String baseUrl = LucidApiClient.getBaseUrlKey();

        // The boolean from the DNS lookup decides in fetchWebLinkWhenOnline whether the request is
        // attempted.
        return NetworkUtils.resolveDnsAsync(baseUrl)
                .toObservable().flatMap((hasNetwork) ->
                        fetchWebLinkWhenOnline(projectId, asset, hasNetwork));

    }

    @Override
    public final Single<Long>
    addWebLink(String projectId, String asset, String link) {

        // Always emits 0 and ignores all three arguments, without any network call.
        return Single.just(0L);
    }
}
