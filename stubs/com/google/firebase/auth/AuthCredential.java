// Stand-in for com.google.firebase.auth.AuthCredential (Firebase Auth, not served here): a provider's
// sign-in credential; here the e-mail and password of EmailAuthProvider.
package com.google.firebase.auth;

public class AuthCredential {

    final String provider;
    final String email;
    final String password;

    AuthCredential(String provider, String email, String password) {
        this.provider = provider;
        this.email = email;
        this.password = password;
    }

    public String getProvider() {
        return provider;
    }
}
