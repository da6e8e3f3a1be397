package com.selbelor.lucidpix.data.repository.auth;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import io.reactivex.Single;

/**
 * Source of the token the API knows the caller by: the id of the signed-in Firebase user. With
 * nobody signed in the token is empty, which the callers treat as a token error.
 */
public class AuthRepository {

    /**
     * Read when subscribed, so a sign-in after this call is seen.
     */
    public Single<String> getToken() {
        return Single.fromCallable(() -> {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            return user == null || user.getUid() == null ? "" : user.getUid();
        });
    }
}
