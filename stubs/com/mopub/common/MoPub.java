// Stand-in for the MoPub SDK (com.mopub:mopub-sdk), which is not served. Initialisation reaches no ad server: it only
// tells the listener, on the main thread, that it has finished.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mopub.common.logging.MoPubLog;

public final class MoPub {

    private MoPub() {
    }

    public static void initializeSdk(Context context, SdkConfiguration configuration,
                                     SdkInitializationListener listener) {
        if (configuration.getLogLevel() == MoPubLog.LogLevel.DEBUG) {
            Log.d("MoPub", "initializeSdk, ad unit " + configuration.getAdUnitId());
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onInitializationFinished);
        }
    }
}
