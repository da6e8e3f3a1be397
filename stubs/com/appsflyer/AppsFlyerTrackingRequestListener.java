// Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerTrackingRequestListener, af-android-sdk).
// Only the callbacks the app implements.
package com.appsflyer;

public interface AppsFlyerTrackingRequestListener {
    void onTrackingRequestSuccess();

    void onTrackingRequestFailure(String description);
}
