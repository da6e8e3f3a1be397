// Stand-in for com.google.firebase.auth.EmailAuthProvider (Firebase Auth, not served here): makes the
// e-mail and password credential an anonymous account is linked with.
package com.google.firebase.auth;

public class EmailAuthProvider {

    public static final String PROVIDER_ID = "password";

    private EmailAuthProvider() {
    }

    /** Throws IllegalArgumentException for an empty e-mail or password. */
    public static AuthCredential getCredential(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return new AuthCredential(email, password);
    }
}
