// Stand-in for com.google.firebase.auth.AuthCredential (Firebase Auth, not served here): a provider's
// sign-in credential; here the e-mail and password of EmailAuthProvider.
package com.google.firebase.auth;

public class AuthCredential {

    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
