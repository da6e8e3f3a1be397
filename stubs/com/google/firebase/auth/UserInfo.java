// Stand-in for com.google.firebase.auth.UserInfo (Firebase Auth, not served here): one provider's profile of a
// user, as the app reads it.
package com.google.firebase.auth;

import android.net.Uri;

public interface UserInfo {
    String getProviderId();

    String getDisplayName();

    Uri getPhotoUrl();
}
