// Stand-in for Play Core's com.google.android.play.core.splitinstall.SplitInstallManagerFactory (Play
// Core is not served): gives the split-install stand-in (SplitInstallManager) of the app.
package com.google.android.play.core.splitinstall;

import android.content.Context;

public class SplitInstallManagerFactory {
    public static SplitInstallManager create(Context context) {
        return new SplitInstallManager(context);
    }
}
