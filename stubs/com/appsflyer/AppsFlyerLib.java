// Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerLib, af-android-sdk).
// Only the members the app calls; events are written to the log and never sent anywhere. The
// listener hears success once the event is logged.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues,
                           AppsFlyerTrackingRequestListener listener) {
        Log.i(TAG, "trackEvent " + eventName + " " + eventValues);
        if (listener != null) {
            listener.onTrackingRequestSuccess();
        }
    }
}
