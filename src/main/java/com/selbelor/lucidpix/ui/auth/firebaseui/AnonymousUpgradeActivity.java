/*
 * Links an e-mail and password credential to the signed-in anonymous Firebase user from a single
 * form. onCreate wires the button to upgrade, which builds the credential and links it. On success
 * it sets RESULT_OK and closes; otherwise it shows the error and stays open for another try.
 */
package com.selbelor.lucidpix.ui.auth.firebaseui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.base.BaseActivity;

import logging.core.Logger;

/**
 * Upgrades the anonymous account to an e-mail account, keeping its uid. Answers RESULT_OK once the
 * account is linked; leaving the screen answers RESULT_CANCELED.
 */
public class AnonymousUpgradeActivity extends BaseActivity {

    private EditText emailInput;
    private EditText passwordInput;

    public static void startForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getContext(), AnonymousUpgradeActivity.class),
                requestCode);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_upgrade);
        // This is set before any attempt, so pressing back or taking the early exit in upgrade
        // reports a cancel. Only a completed link overwrites it.
        setResult(Activity.RESULT_CANCELED);
        emailInput = findViewById(R.id.upgrade_email);
        passwordInput = findViewById(R.id.upgrade_password);
        findViewById(R.id.upgrade_button).setOnClickListener(v -> upgrade());
    }

    private void upgrade() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With no current user, or one that is not anonymous, there is nothing to upgrade, so the
        // screen closes with the canceled result.
        if (user == null || !user.isAnonymous()) {
            finish();
            return;
        }
        AuthCredential credential;
        try {
            // Only the e-mail is trimmed; the password goes in exactly as typed. An
            // IllegalArgumentException while building the credential is shown as an error without
            // any call to the server.
            credential = EmailAuthProvider.getCredential(emailInput.getText().toString().trim(),
                    passwordInput.getText().toString());
        } catch (IllegalArgumentException e) {
            showError(e.getMessage());
            return;
        }
        user.linkWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        Logger.debug("account upgrade failed: %s", task.getException());
                        // The screen stays open on failure, so the user can correct the input and
                        // press the button again.
                        showError(task.getException().getMessage());
                    }
                });
    }
}
