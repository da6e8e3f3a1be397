// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth, not served here): a signed-in account.
// An anonymous account has a random uid, no name, photo or email, and only the "firebase" provider entry;
// linked with an e-mail credential it keeps its uid, has that e-mail and also the "password" provider entry.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Arrays;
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
        if (email == null) {
            return Collections.singletonList(this);
        }
        UserInfo emailProvider = new UserInfo() {
            @Override
            public String getProviderId() {
                return EmailAuthProvider.PROVIDER_ID;
            }

            @Override
            public String getDisplayName() {
                return null;
            }

            @Override
            public Uri getPhotoUrl() {
                return null;
            }
        };
        return Arrays.asList(this, emailProvider);
    }

    /**
     * Links an e-mail credential to this account: the same uid becomes a non-anonymous account with
     * that e-mail, and becomes the signed-in user. As with Firebase, the e-mail needs an '@' and the
     * password six characters or more.
     */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        if (credential.email == null || credential.email.indexOf('@') < 1) {
            return Tasks.forException(new IllegalArgumentException("The email address is badly formatted."));
        }
        if (credential.password == null || credential.password.length() < 6) {
            return Tasks.forException(new IllegalArgumentException("The password must be 6 characters long or more."));
        }
        FirebaseUser linked = new FirebaseUser(uid, false, displayName, photoUrl, credential.email);
        FirebaseAuth.getInstance().replaceUser(linked);
        return Tasks.forResult(() -> linked);
    }
}
