package com.selbelor.lucidpix.ui.splash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.firebase.auth.FirebaseAuth;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.base.BaseActivity;
import com.selbelor.lucidpix.ui.community.CommunityActivity;
import com.selbelor.lucidpix.ui.main.MainActivity;

import logging.core.Logger;

/**
 * The launcher. Signs in anonymously when nobody is signed in, then opens MainActivity (the
 * community screen for the profile action) with the extras and the action this screen was started
 * with (notification taps send one), and finishes.
 */
public class SplashActivity extends BaseActivity {

    /**
     * Starts over from the splash screen in a new task, as after a sign-out.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null) {
            openMain();
            return;
        }
        auth.signInAnonymously().addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                Logger.debug("signInAnonymously: success", new Object[0]);
                openMain();
            } else {
                Logger.error(task.getException(), "signInAnonymously: failure");
                showError(R.string.some_error);
                finish();
            }
        });
    }

    private void openMain() {
        Intent launcher = getIntent();
        // The profile action (a "followed you" tap) goes on to the community screen's profile tab.
        boolean profile = launcher != null && CommunityActivity.ACTION_PROFILE.equals(launcher.getAction());
        Intent intent = new Intent(this, profile ? CommunityActivity.class : MainActivity.class);
        if (launcher != null) {
            if (launcher.getAction() != null) {
                intent.setAction(launcher.getAction());
            }
            if (launcher.getExtras() != null) {
                intent.putExtras(launcher.getExtras());
            }
        }
        startActivity(intent);
        finish();
    }
}
