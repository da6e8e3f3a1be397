/*
 * Read and update contract for a gallery item whose image fields have type T; it extends
 * Parcelable so items can be passed between Android components. BaseGalleryItem supplies the state
 * behind it. The default methods are aliases: getId returns the title, getDepthMap the depth image
 * and getTag the creation time.
 */
package com.selbelor.lucidpix.model.gallery;

import android.os.Parcelable;

import androidx.annotation.Nullable;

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
     * Implementations decide which image fields count; the base class requires background and
     * foreground.
     */
    boolean hasImages();

    String getDisplayName();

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

    /**
     * The post id, which the items carry as their title.
     */
    @Nullable
    default String getId() {
        return getTitle();
    }

    /**
     * Alias for getDepthImage, so implementations supply only that method.
     */
    @Nullable
    default T getDepthMap() {
        return getDepthImage();
    }

    /**
     * The time the item was created, which a copy of the item keeps.
     */
    default long getTag() {
        return getCreatedAt();
    }
    }
