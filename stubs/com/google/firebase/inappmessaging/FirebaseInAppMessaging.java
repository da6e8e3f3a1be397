// Stand-in for com.google.firebase.inappmessaging.FirebaseInAppMessaging (In-App Messaging, not served here):
// no campaigns exist, so a triggered event shows nothing; the event is logged.
package com.google.firebase.inappmessaging;

import android.util.Log;

public class FirebaseInAppMessaging {

    private static FirebaseInAppMessaging instance;

    private FirebaseInAppMessaging() {
    }

    public static synchronized FirebaseInAppMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseInAppMessaging();
        }
        return instance;
    }

    public void triggerEvent(String eventName) {
        Log.d("FirebaseInAppMessaging", "triggerEvent: " + eventName);
    }
}
