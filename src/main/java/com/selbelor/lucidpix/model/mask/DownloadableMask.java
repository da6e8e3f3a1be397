package com.selbelor.lucidpix.model.mask;

import android.net.Uri;

/**
 * A frame on the file server, listed in the Realtime Database. Its files are fetched by
 * MaskRepository.downloadMask, after which the frame is served as a LocalMask.
 */
public final class DownloadableMask extends Mask<Uri> {

    /**
     * Download progress in percent: 0 not started, 100 done.
     */
    public int downloadProgress;

    private final int version;

    public DownloadableMask(Uri thumbnail, Uri frame, Uri depth, int version, String name, long timestamp,
                            boolean premium, String sku) {
        super(thumbnail, frame, depth, name);
        this.version = version;
        this.timestamp = timestamp;
        this.premium = premium;
        this.sku = sku;
    }

    public Uri getThumbUrl() {
        return thumbnail;
    }

    public Uri getFrameUrl() {
        return source;
    }

    public Uri getDepthUrl() {
        return depthSource;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public boolean isDownloadable() {
        return !isDownloaded();
    }

    public boolean isDownloading() {
        return downloadProgress > 0 && downloadProgress < 100;
    }

    @Override
    public boolean isDownloaded() {
        return downloadProgress >= 100;
    }

    @Override
    public boolean needsDownload() {
        return downloadProgress <= 0;
    }
}
