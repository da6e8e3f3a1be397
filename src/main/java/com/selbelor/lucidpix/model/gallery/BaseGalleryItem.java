/*
 * Shared state and accessors for gallery items whose image fields have a generic type T, which
 * DrawableGalleryItem fills with Integer resource ids and PostGalleryItem with strings. Subclasses
 * set the protected fields either through these constructors or directly while reading a Parcel,
 * and readers then use the IGalleryItem getters. Among the public methods only getTitle, hasImages
 * and getIcon are not final, so subclasses can change only those three. Writing to a Parcel is
 * left to subclasses, and a field survives a Parcel round trip only if the subclass writes it.
 */
package com.selbelor.lucidpix.model.gallery;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;

public abstract class BaseGalleryItem<T> implements IGalleryItem<T> {

    /**
     * Kind code: 0 from the image constructor, 2 from the title-only constructor, and the int
     * default 0 from the no-arg constructor until a subclass assigns it.
     */
    protected int type;
    @Nullable
    protected String title;
    @Nullable
    protected String subtitle;
    @Nullable
    protected T bgImage;
    @Nullable
    protected T fgImage;
    @Nullable
    protected T depthImage;
    @Nullable
    protected T image;

    @Nullable
    protected T icon;
    @Nullable
    protected String displayName;
    protected long timestamp;
    protected long modifiedTime;
    protected long createdAt;
    @Nullable
    protected String description;
    @Nullable
    protected String ownerId;
    @Nullable
    protected String ownerName;
    protected boolean liked;
    protected boolean featured;
    /**
     * These start at 0 and false; PostGalleryItem's Parcel constructor and builder set rank and
     * shared, and setArchived changes archived.
     */
    protected int rank = 0;
    protected boolean shared = false;
    protected boolean archived = false;
    /**
     * No getter exposes this value; PostGalleryItem sets it through its builder and carries it in
     * its Parcel.
     */
    protected String extraData;

    public BaseGalleryItem(@NonNull String title, @NonNull String subtitle,
                    @Nullable T bgImage, @Nullable T fgImage,
                    @Nullable T depthImage, @Nullable T image) {
        // type code for items with images
        this.type = 0;
        this.title = title;
        this.subtitle = subtitle;
        this.bgImage = bgImage;
        this.fgImage = fgImage;
        this.depthImage = depthImage;
        this.image = image;
    }

    /**
     * Leaves every image, timestamp, owner and flag at its default, so callers such as
     * PostGalleryItem's builder must fill them afterwards.
     */
    public BaseGalleryItem(@NonNull String title) {
        // type code for items created from a title only
        this.type = 2;
        this.title = title;
    }

    /**
     * Used by the Parcel constructors, which assign each field they read themselves.
     */
    public BaseGalleryItem() {}

    @Override
    @Nullable
    public String getTitle() {
        return title;
    }

    @Override
    @Nullable
    public final String getSubtitle() {
        return subtitle;
    }

    @Override
    @Nullable
    public final T getBgImage() {
        return bgImage;
    }

    @Override
    @Nullable
    public final T getFgImage() {
        return fgImage;
    }

    @Override
    @Nullable
    public final T getDepthImage() {
        return depthImage;
    }

    @Override
    @Nullable
    public final T getImage() {
        return image;
    }

    /**
     * Both background and foreground must be non-null; depth and flat image are ignored, so a
     * drawable item built with only a depth map and image returns false.
     */
    @Override
    public boolean hasImages() {
        return bgImage != null && fgImage != null;
    }

    @Override
    public final String getDisplayName() {
        // Null or empty display names fall back to the app display-name string resource, so this
        // never returns null; it relies on the application context being reachable.
        return TextUtils.isEmpty(this.displayName) ? LucidPixApplication.getAppContext().getString(R.string.app_display_name) : this.displayName;
    }

    /**
     * After clearing, getDisplayName returns the app display name.
     */
    public final void clearDisplayName() {
        this.displayName = null;
    }

    @Override
    @Nullable
    public T getIcon() {
        return icon;
    }

    /**
     * After clearing, the subclass getIcon overrides return their fallback icon.
     */
    public final void clearIcon() {
        this.icon = null;
    }

    @Override
    public final long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public final long getModifiedTime() {
        return this.modifiedTime;
    }

    @Override
    @Nullable
    public final String getDescription() {
        return description;
    }

    @Override
    public final boolean isLiked() {
        return liked;
    }

    @Nullable
    @Override
    public final String getOwnerId() {
        return ownerId;
    }

    @Override
    @Nullable
    public final String getOwnerName() {
        return ownerName;
    }

    @Override
    public final long getCreatedAt() {
        return createdAt;
    }

    @Override
    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public final void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    @Override
    public final void setDescription(@Nullable String description) {
        this.description = description;
    }

    @Override
    public final void setLiked(boolean liked) {
        this.liked = liked;
    }

    @Override
    public final void setArchived(boolean archived) {
        this.archived = archived;
    }

    public final void setOwnerId(@Nullable String ownerId) {
        this.ownerId = ownerId;
    }

    @Override
    public final boolean isShared() {
        return shared;
    }

    public final void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public final void setOwnerName(@Nullable String ownerName) {
        this.ownerName = ownerName;
    }

    @Override
    public final boolean isArchived() {
        return archived;
    }
}
