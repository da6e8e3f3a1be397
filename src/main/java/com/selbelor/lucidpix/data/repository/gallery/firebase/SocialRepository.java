/*
 * Sends the signed-in user's social API requests: profile, likes, follow and notifications. Each
 * public call except getLikeCount first fetches a token from the AuthRepository. If the token is
 * empty, the call fails with IllegalAccessException. Otherwise it creates an ApiService through
 * LucidApiClient and maps the single response. The profile lookup also reads the current Firebase
 * user. No state is kept between calls; each request builds its own request object and service.
 */
package com.selbelor.lucidpix.data.repository.gallery.firebase;

import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.selbelor.lucidpix.data.network.LucidApiClient;
import com.selbelor.lucidpix.data.network.model.FollowUserRequest;
import com.selbelor.lucidpix.data.network.model.FollowUserResponse;
import com.selbelor.lucidpix.data.network.model.NotificationRequest;
import com.selbelor.lucidpix.data.network.model.NotificationResponse;
import com.selbelor.lucidpix.data.network.model.PostLikeRequest;
import com.selbelor.lucidpix.data.network.model.ProfileRequest;
import com.selbelor.lucidpix.data.network.model.ProfileResponse;
import com.selbelor.lucidpix.data.network.service.ApiService;
import com.selbelor.lucidpix.data.repository.auth.AuthRepository;
import com.selbelor.lucidpix.data.repository.gallery.SocialSource;
import com.selbelor.lucidpix.model.gallery.IMessageItem;
import com.selbelor.lucidpix.model.gallery.mapper.NotificationItemMapper;

import timber.log.Timber;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.ArrayList;
import java.util.List;

public final class SocialRepository implements SocialSource {

    private AuthRepository authRepository;

    public SocialRepository(AuthRepository authRepository) {
        this.authRepository = authRepository;
    }

    @Override
    public Observable<ProfileResponse> getProfile() {

        // Emits the profile response for the current Firebase user, logged and passed on
        // unchanged.
        return authRepository.getToken().toObservable().flatMap(this::fetchProfile);
    }

    @Override
    public Observable<Boolean> addLike(String id) {

        return likePost(id, true);
    }

    @Override
    public Observable<Long> getLikeCount(String id) {

        // Emits a single 0 for any id, with no token fetch and no request.
        return Observable.just(0L);
    }

    @Override
    public Observable<Boolean> removeLike(String id) {

        return likePost(id, false);
    }

    @Override
    public Observable<String> getUserName(String targetFollowedUserId) {

        // An empty id fails at once, before any token is fetched.
        if (TextUtils.isEmpty(targetFollowedUserId)) {
            return Observable.error(new IllegalAccessException("targetFollowedUserId error"));
        }

        // Sends a follow request for the given user and emits the result string taken from the
        // follow response.
        return authRepository.getToken().toObservable().flatMap(token -> followUser(targetFollowedUserId, token));
    }

    @Override
    public Observable<List<IMessageItem>> getUserGalleries() {

        // Emits the notification messages from the API, mapped to message items.
        return authRepository.getToken().toObservable().flatMap(this::fetchNotifications);
    }

    private ObservableSource followUser(String targetFollowedUserId, String token) throws Exception {

        if (TextUtils.isEmpty(token)) {
            return Observable.error(new IllegalAccessException("Token error"));
        }

        Timber.d("followUserRx token[%s] targetUserIdp[%s]", "<redacted>", targetFollowedUserId);

        ApiService apiService = LucidApiClient.createService(ApiService.class);

        FollowUserRequest request = new FollowUserRequest(token, targetFollowedUserId);
        return apiService.followUser(request.build()).map(response -> extractFollowResult(response));
    }

    private ObservableSource fetchProfile(String token) throws Exception {

        if (TextUtils.isEmpty(token)) {
            return Observable.error(new IllegalAccessException("Token error"));
        }

        // The profile request also needs the signed-in user's uid. With no current user, the
        // stream fails with IllegalStateException.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            return Observable.error(new IllegalStateException("not login"));
        }

        String userId = user.getUid();

        ApiService apiService = LucidApiClient.createService(ApiService.class);

        ProfileRequest request = new ProfileRequest(token, userId);

        return apiService.getProfile(request.build()).map(response -> logProfileInfo(response));
    }

    /**
     * addLike and removeLike both route here; like tells which of the two is asked.
     */
    private Observable<Boolean> likePost(String id, boolean like) {

        return authRepository.getToken().toObservable().flatMap(token -> postLike(id, like, token));
    }

    private ObservableSource postLike(String id, boolean like, String token) throws Exception {

        // This error is returned outside the onErrorReturn below, so an empty token makes the like
        // calls emit an error rather than false.
        if (TextUtils.isEmpty(token)) {
            return Observable.error(new IllegalAccessException("Token error"));
        }

        String env;
        // The two literals differ, so env always resolves to Production.
        if (TextUtils.equals("prod", "dev")) {
            env = "Development";
        } else {
            env = "Production";
        }
        Timber.d("postLikeRx: env = %s, id = %s", env, id);

        ApiService apiService = LucidApiClient.createService(ApiService.class);

        PostLikeRequest request = new PostLikeRequest(token, env, id, like);
        // A successful response of any content maps to true. An API error maps to false instead of
        // failing the stream.
        return apiService.postLike(request.build()).map(response -> onPostLikeSuccess(response))
                .onErrorReturn(error -> logPostLikeError(error));
    }

    /**
     * Unlike the gallery calls, an empty token here ends in an error rather than an empty list.
     */
    private ObservableSource fetchNotifications(String token) throws Exception {

        if (TextUtils.isEmpty(token)) {
            return Observable.error(new IllegalAccessException("Token error"));
        }

        NotificationRequest request = new NotificationRequest(token);
        ApiService apiService = LucidApiClient.createService(ApiService.class);

        return apiService.getNotifications(request.build()).map(response -> toNotificationItems(response));
    }

    private static Boolean onPostLikeSuccess(String response) throws Exception {

        Timber.d("postLikeRx success");

        return true;
    }

    private static Boolean logPostLikeError(Throwable error) throws Exception {

        Timber.d(error, "postLikeRx error");

        return false;
    }

    private static ProfileResponse logProfileInfo(ProfileResponse response) throws Exception {

        Timber.d("getProfileInfoRx Result[%s]", response);

        return response;
    }

    private static String extractFollowResult(FollowUserResponse response) throws Exception {

        Timber.d("followUserRx Result[%s]", response.getResult());

        return response.getResult();
    }

    private static List toNotificationItems(NotificationResponse response) throws Exception {

        Timber.d("fetchNotificationRx getMessages isNull[%b]", response.getMessages() == null);

        List<IMessageItem> itemList = new ArrayList<>();
        // Null, missing or empty messages give an empty list with a logged warning, not an error.
        if (response == null || response.getMessages() == null || response.getMessages().isEmpty()) {
            Timber.w(new Exception("NotificationResponse nullOrEmpty"));

        } else {

            for (NotificationResponse.Message message : response.getMessages()) {

                // Null messages, and messages the mapper returns null for, are skipped, so the
                // list can be shorter than the response.
                if (message == null) {
                    continue;
                }

                IMessageItem item = NotificationItemMapper.map(message);
                if (item != null) {
                    itemList.add(item);
                }
            }
        }

        return itemList;
    }

}
