// Stand-in for the MoPub SDK (com.mopub:mopub-sdk), which is not served: the listener MoPub.initializeSdk calls back.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
