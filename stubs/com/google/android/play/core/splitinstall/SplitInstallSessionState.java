// Stand-in for Play Core's com.google.android.play.core.splitinstall.SplitInstallSessionState (the
// state of an on-demand module's install session; Play Core is not served): the session's status, its
// download progress and its modules, as the split-install stand-in (SplitInstallManager) reports them.
package com.google.android.play.core.splitinstall;

import java.util.List;

public class SplitInstallSessionState {
    private final int status;
    private final long bytesDownloaded;
    private final long totalBytesToDownload;
    private final List<String> moduleNames;

    SplitInstallSessionState(int status, long bytesDownloaded, long totalBytesToDownload, List<String> moduleNames) {
        this.status = status;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
        this.moduleNames = moduleNames;
    }

    public int status() {
        return status;
    }

    public long bytesDownloaded() {
        return bytesDownloaded;
    }

    public long totalBytesToDownload() {
        return totalBytesToDownload;
    }

    public List<String> moduleNames() {
        return moduleNames;
    }
}
