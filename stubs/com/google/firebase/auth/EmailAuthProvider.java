// Stand-in for com.google.firebase.auth.EmailAuthProvider (Firebase Auth, not served here): makes the
// e-mail and password credential an anonymous account is linked with.
package com.google.firebase.auth;

public class EmailAuthProvider {

    public static final String PROVIDER_ID = "password";

    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
