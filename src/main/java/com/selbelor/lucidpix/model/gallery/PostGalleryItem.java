/*
 * Gallery item for posts whose images and icon are string values, assembled field by field through
 * PostGalleryItemBuilder and passed between Android components in a Parcel. The builder starts
 * from the title-only constructor, which sets type 2, and writes fields directly or through the
 * base setters. writeToParcel and the Parcel constructor must keep the same field order, and this
 * Parcel also carries rank, extraData and shared. Null images and icon are written as empty
 * strings, so a restored copy holds "" where the original held null.
 */
package com.selbelor.lucidpix.model.gallery;

import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import androidx.annotation.NonNull;

public class PostGalleryItem extends BaseGalleryItem {
    /**
     * Lets Android rebuild items from a Parcel through the Parcel constructor.
     */
    public static final Creator<PostGalleryItem> CREATOR = new Creator<PostGalleryItem>() {
        @Override
        public PostGalleryItem createFromParcel(Parcel source) {
            return new PostGalleryItem(source);
        }

        @Override
        public PostGalleryItem[] newArray(int size) {
            return new PostGalleryItem[size];
        }
    };

    /**
     * Reads in exactly the order of writeToParcel, including the trailing rank, extraData and
     * shared; a mismatch shifts every later value.
     */
    public PostGalleryItem(Parcel source) {
        type = source.readInt();
        title = source.readString();
        subtitle = source.readString();
        // Images written as null come back as empty strings, which hasImages and getIcon treat the
        // same as null.
        bgImage = source.readString();
        fgImage = source.readString();
        depthImage = source.readString();
        image = source.readString();
        displayName = source.readString();
        icon = source.readString();
        timestamp = source.readLong();
        modifiedTime = source.readLong();
        description = source.readString();
        liked = 1 == source.readInt();
        ownerId = source.readString();
        ownerName = source.readString();
        featured = 1 == source.readInt();
        createdAt = source.readLong();
        rank = source.readInt();
        extraData = source.readString();
        shared = 1 == source.readInt();
    }

    public PostGalleryItem(String title) {
        // Sets type 2 through the base title-only constructor; every other field keeps its default
        // until the builder sets it.
        super(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final boolean hasImages() {
        // Uses isEmpty rather than a null check because a Parcel round trip turns null images into
        // empty strings; for example, a background of "a" with a foreground of "" gives false.
        return !TextUtils.isEmpty((CharSequence) bgImage) && !TextUtils.isEmpty((CharSequence) fgImage);
    }

    @Override
    public final Object getIcon() {
    	// A null or empty icon falls back to an android.resource URI string for this package, so
    	// callers always get a String.
    	return TextUtils.isEmpty((CharSequence) this.icon) ?
    		Uri.parse("android.resource://com.selbelor.lucidpix/2131231243").toString() :
    		(String) this.icon;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(subtitle);
        // Null images and icon are written as empty strings, while title, subtitle, displayName,
        // description and owner strings pass through unchanged, null included.
        dest.writeString(bgImage == null ? "" : (String) bgImage);
        dest.writeString(fgImage == null ? "" : (String) fgImage);
        dest.writeString(depthImage == null ? "" : (String) depthImage);
        dest.writeString(image == null ? "" : (String) image);
        dest.writeString(displayName);
        dest.writeString(this.icon == null ? "" : (String) this.icon);
        dest.writeLong(timestamp);
        dest.writeLong(modifiedTime);
        dest.writeString(description);
        dest.writeInt(liked ? (int)1 : (int)0);
        dest.writeString(ownerId);
        dest.writeString(ownerName);
        dest.writeInt(featured ? (int)1 : (int)0);
        dest.writeLong(createdAt);
        dest.writeInt(rank);
        dest.writeString(extraData);
        dest.writeInt(shared ? (int)1 : (int)0);
    }

    // Fills the fields of a new post item one by one
    public static final class PostGalleryItemBuilder {
        /**
         * Callers take the result from this public field; every setter changes this one instance
         * in place, so reusing a builder keeps changing the same item.
         */
        public PostGalleryItem item;

        /**
         * The title doubles as the post id returned by IGalleryItem.getId.
         */
        public PostGalleryItemBuilder(@NonNull String title) {
            item = new PostGalleryItem(title);
        }

        /**
         * Each setter returns this so calls can be chained in any order.
         */
        public final PostGalleryItemBuilder setRank(int rank) {
            item.rank = rank;
            return this;
        }

        public final PostGalleryItemBuilder setTimestamp(long timestamp) {
            item.setTimestamp(timestamp);
            return this;
        }

        public final PostGalleryItemBuilder setSubtitle(String subtitle) {
            item.subtitle = subtitle;
            return this;
        }

        public final PostGalleryItemBuilder setLiked(boolean liked) {
            item.setLiked(liked);
            return this;
        }

        public final PostGalleryItemBuilder setCreatedAt(long createdAt) {
            item.setCreatedAt(createdAt);
            return this;
        }

        /**
         * No check here: a null or empty background or foreground makes hasImages return false.
         */
        public final PostGalleryItemBuilder setBgImage(String bgImage) {
            item.bgImage = bgImage;
            return this;
        }

        public final PostGalleryItemBuilder setFeatured(boolean featured) {
            item.featured = featured;
            return this;
        }

        public final PostGalleryItemBuilder setFgImage(String fgImage) {
            item.fgImage = fgImage;
            return this;
        }

        public final PostGalleryItemBuilder setShared(boolean shared) {
            item.shared = shared;
            return this;
        }

        public final PostGalleryItemBuilder setDepthImage(String depthImage) {
            item.depthImage = depthImage;
            return this;
        }

        public final PostGalleryItemBuilder setImage(String image) {
            item.image = image;
            return this;
        }

        public final PostGalleryItemBuilder setDisplayName(String displayName) {
            item.displayName = displayName;
            return this;
        }

        /**
         * A null or empty icon leaves getIcon on its fallback resource URI.
         */
        public final PostGalleryItemBuilder setIcon(String icon) {
            item.icon = icon;
            return this;
        }

        public final PostGalleryItemBuilder setOwnerId(String ownerId) {
            item.setOwnerId(ownerId);
            return this;
        }

        public final PostGalleryItemBuilder setOwnerName(String ownerName) {
            item.setOwnerName(ownerName);
            return this;
        }

        /**
         * extraData has no getter on the item and travels only through the Parcel.
         */
        public final PostGalleryItemBuilder setExtraData(String extraData) {
            item.extraData = extraData;
            return this;
        }
    }
}
