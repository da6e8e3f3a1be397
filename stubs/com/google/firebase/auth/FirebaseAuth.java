// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth, not served here): one process-wide
// account state. Anonymous sign-in makes a user with a fresh uid; sign-out clears it; auth-state listeners
// are told on the main thread, once when added and after every change.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private volatile FirebaseUser currentUser;
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Keeps a user already signed in anonymously; otherwise starts a new anonymous account. */
    public Task<AuthResult> signInAnonymously() {
        FirebaseUser user = currentUser;
        if (user == null || !user.isAnonymous()) {
            user = FirebaseUser.newAnonymous();
            currentUser = user;
            notifyListeners();
        }
        final FirebaseUser signedIn = user;
        return Tasks.forResult(() -> signedIn);
    }

    /** The account of a link takes the place of the signed-in one. */
    void replaceUser(FirebaseUser user) {
        currentUser = user;
        notifyListeners();
    }

    public void signOut() {
        if (currentUser != null) {
            currentUser = null;
            notifyListeners();
        }
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            post(listener);
        }
    }

    private void post(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }
}
