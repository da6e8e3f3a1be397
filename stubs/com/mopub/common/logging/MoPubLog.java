// Stand-in for the MoPub SDK (com.mopub:mopub-sdk), which is not served: the log levels SdkConfiguration takes.
package com.mopub.common.logging;

public final class MoPubLog {

    public enum LogLevel {
        DEBUG,
        NONE
    }

    private MoPubLog() {
    }
}
