// Stand-in for Play Core's com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
// (Play Core is not served): told each state of the install sessions of the manager it is registered with.
package com.google.android.play.core.splitinstall;

public interface SplitInstallStateUpdatedListener {
    void onStateUpdate(SplitInstallSessionState state);
}
