package com.selbelor.lucidpix.model.mask;

import java.util.Date;

/**
 * A 3D frame: a thumbnail, a frame image merged over the photo and a depth image, each given as a
 * source of type T (a drawable id, a file path or a remote Uri).
 *
 * <p>The status doubles as the badge and lock state: 0 plain, 1 new, 2 crown, 3 premium and not
 * purchased (locked), 4 festival.
 */
public abstract class Mask<T> implements MaskHelper {

    public static final int STATUS_LOCKED = 3;

    protected final T thumbnail;
    protected final T source;
    protected final T depthSource;
    protected final String name;
    protected String displayName;
    protected int status;
    protected long timestamp;
    protected boolean premium;
    protected String sku;

    protected Mask(T thumbnail, T source, T depthSource, String name) {
        this.thumbnail = thumbnail;
        this.source = source;
        this.depthSource = depthSource;
        this.name = name;
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public T getThumbnail() {
        return thumbnail;
    }

    /**
     * The frame image merged over the photo.
     */
    public T getSource() {
        return source;
    }

    public T getDepthSource() {
        return depthSource;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getBadgeType() {
        return status;
    }

    public void setBadgeType(int badgeType) {
        this.status = badgeType;
    }

    public void setLockState(int lockState) {
        this.status = lockState;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * The product that unlocks this frame when it is premium.
     */
    public String getSku() {
        return sku;
    }

    /**
     * A frame is released at its timestamp; one with no timestamp has no unlock date.
     */
    public Date getUnlockDate() {
        return timestamp > 0 ? new Date(timestamp) : null;
    }

    /**
     * False while the frame is a premium one not purchased, or before its unlock date.
     */
    public boolean isUnlocked(Date now) {
        if (status == STATUS_LOCKED) {
            return false;
        }
        Date unlockDate = getUnlockDate();
        return unlockDate == null || !now.before(unlockDate);
    }

    /**
     * A frame that cannot be used now is passed over when one is chosen for the user.
     */
    public boolean isHidden() {
        return !isUnlocked(new Date());
    }

    /**
     * Whether the frame's files are on the server rather than on the device.
     */
    public boolean isRemote() {
        return false;
    }

    /**
     * Whether the frame still has to be downloaded before it can be used.
     */
    public boolean isDownloadable() {
        return false;
    }

    public boolean needsDownload() {
        return false;
    }

    public boolean isDownloaded() {
        return false;
    }

    /**
     * Whether the frame's files are on the device: bundled drawables or files in storage.
     */
    public boolean isLocal() {
        return !isRemote();
    }

    public boolean isResource() {
        return false;
    }

    public boolean isFile() {
        return false;
    }
}
