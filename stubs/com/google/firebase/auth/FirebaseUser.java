// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth, not served here): a signed-in account.
// An anonymous account has a random uid, no name, photo or email, and only the "firebase" provider entry.
package com.google.firebase.auth;

import android.net.Uri;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;

public class FirebaseUser implements UserInfo {

    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String uid;
    private final boolean anonymous;
    private final String displayName;
    private final Uri photoUrl;
    private final String email;

    private FirebaseUser(String uid, boolean anonymous, String displayName, Uri photoUrl, String email) {
        this.uid = uid;
        this.anonymous = anonymous;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.email = email;
    }

    static FirebaseUser newAnonymous() {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        }
        return new FirebaseUser(uid.toString(), true, null, null, null);
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public String getEmail() {
        return email;
    }

    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(this);
    }
}
