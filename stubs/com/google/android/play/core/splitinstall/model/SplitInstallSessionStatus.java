// Stand-in for Play Core's com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
// (Play Core is not served): the session statuses that the split-install stand-in reports.
package com.google.android.play.core.splitinstall.model;

public interface SplitInstallSessionStatus {
    int PENDING = 1;
    int DOWNLOADING = 2;
    int INSTALLED = 5;
    int FAILED = 6;
}
