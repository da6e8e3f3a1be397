// Stand-in for Play Core's com.google.android.play.core.splitinstall.SplitInstallSessionState (the
// state of an on-demand module's install session; Play Core is not served). The app only passes it
// along (DynamicLoadingView.onInstallFailed) and calls none of its members, so none is written.
package com.google.android.play.core.splitinstall;

public abstract class SplitInstallSessionState {
}
