package com.selbelor.lucidpix.model.gallery;

import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * Common view of a gallery item. T is the image handle: an Integer resource id for
 * DrawableGalleryItem and a String for PostGalleryItem.
 */
public interface IGalleryItem<T> extends Parcelable {

    @Nullable
    String getTitle();

    @Nullable
    String getSubtitle();

    @Nullable
    T getBgImage();

    @Nullable
    T getFgImage();

    @Nullable
    T getDepthImage();

    @Nullable
    T getImage();

    /**
     * Each implementation decides which layers must be present for this to be true.
     */
    boolean hasImages();

    String getDisplayName();

    /**
     * Both implementations replace a missing icon with a default, so callers of those get a
     * non-null value.
     */
    @Nullable
    T getIcon();

    long getTimestamp();

    long getModifiedTime();

    long getCreatedAt();

    @Nullable
    String getDescription();

    boolean isLiked();

    String getOwnerId();

    @Nullable
    String getOwnerName();

    boolean isShared();

    void setTimestamp(long timestamp);

    void setModifiedTime(long modifiedTime);

    void setDescription(String description);

    void setLiked(boolean liked);

    void setArchived(boolean archived);

    boolean isArchived();
    }
