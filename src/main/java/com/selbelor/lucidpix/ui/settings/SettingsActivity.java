/*
 * start opens the screen from any Context. onCreate places a SettingsFragment in
 * settings_container; the fragment loads the preference XML and wires the sign-out entry. That
 * entry signs out of Firebase Auth and finishes this activity.
 */
package com.selbelor.lucidpix.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.base.BaseActivity;

/**
 * The app's settings, kept in the default SharedPreferences the app reads them from, and signing
 * out. A sign-out ends here; the profile then sends the user back to the splash screen.
 */
public class SettingsActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_settings);
        // Only on a fresh start. After recreation the fragment manager restores the fragment on
        // its own, and replacing it again would throw away that restored instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences_community, rootKey);
            // findPreference returns null when the XML has no preference with this key, and the
            // next line relies on the entry existing.
            Preference signOut = findPreference(getString(R.string.community_settings_sign_out_key));
            signOut.setOnPreferenceClickListener(preference -> {
                FirebaseAuth.getInstance().signOut();
                // Finishing the activity closes settings at once after the sign-out call.
                getActivity().finish();
                // Returning true marks the click as handled.
                return true;
            });
        }
    }
}
