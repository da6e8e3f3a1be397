/*
 * Gallery item whose images and icon are drawable resource ids held as Integer. Every public
 * constructor funnels into one private constructor that sets the timestamp, an empty owner id, the
 * creation time and an owner name read from remote config. writeToParcel and the Parcel
 * constructor must keep the same field order; null ids travel as 0 and come back as null. The
 * Parcel carries the base fields except rank, extraData, shared and archived, so a restored copy
 * has those at their defaults.
 */
package com.selbelor.lucidpix.model.gallery;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.config.RemoteConfigManager;

public class DrawableGalleryItem extends BaseGalleryItem {

    /**
     * Lets Android rebuild items from a Parcel through the Parcel constructor.
     */
    public static final Creator<DrawableGalleryItem> CREATOR = new Creator<DrawableGalleryItem>() {
        @Override
        public DrawableGalleryItem createFromParcel(Parcel source) {
            return new DrawableGalleryItem(source);
        }

        @Override
        public DrawableGalleryItem[] newArray(int size) {
            return new DrawableGalleryItem[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
     * every later value.
     */
    public DrawableGalleryItem(Parcel source) {
        type = source.readInt();
        title = source.readString();
        subtitle = source.readString();
        bgImage = source.readInt();
        // 0 is the marker writeToParcel uses for a missing id, so it is turned back into null;
        // fgImage, depthImage, image and icon get the same treatment.
        if ((Integer) bgImage == 0) bgImage = null;
        fgImage = source.readInt();
        if ((Integer) fgImage == 0) fgImage = null;
        depthImage = source.readInt();
        if ((Integer) depthImage == 0) depthImage = null;
        image = source.readInt();
        if ((Integer) image == 0) image = null;
        displayName = source.readString();
        icon = source.readInt();
        if ((Integer) icon == 0) icon = null;
        timestamp = source.readLong();
        modifiedTime = source.readLong();
        description = source.readString();
        // Booleans travel as int 1 or 0; any value other than 1 reads as false.
        liked = 1 == source.readInt();
        ownerId = source.readString();
        ownerName = source.readString();
        featured = 1 == source.readInt();
        createdAt =source.readLong();
    }

    public DrawableGalleryItem(@NonNull String title, @NonNull String subtitle,
                               @Nullable Integer depthImage, @NonNull Integer image, long createdAt) {
        // Overload resolution picks the seven-argument constructor taking a primitive long, so
        // timestamp becomes 0 and createdAt is the caller's value.
        this(title, subtitle, null, null, depthImage, image, createdAt);
    }

    public DrawableGalleryItem(@NonNull String title, @NonNull String subtitle,
                               @Nullable Integer depthImage, @NonNull Integer image,  Long timestamp, long createdAt) {
        // The boxed timestamp must be non-null because setTimestamp unboxes it.
        this(title, subtitle, null, null, depthImage, image, timestamp, "", createdAt);
    }

    public DrawableGalleryItem(@NonNull String title, @NonNull String subtitle,
                               @Nullable Integer bgImage, @Nullable Integer fgImage,
                               @Nullable Integer depthImage, @NonNull Integer image, long createdAt) {
        // Timestamp defaults to 0 and the owner id to the empty string.
        this(title, subtitle, bgImage, fgImage, depthImage, image, 0L, "", createdAt);
    }

    public DrawableGalleryItem(@NonNull String title, @NonNull String subtitle,
                               @Nullable Integer bgImage, @Nullable Integer fgImage,
                               @Nullable Integer depthImage, @NonNull Integer image, Long timestamp) {
        // Uses a fixed createdAt constant instead of a caller-supplied value.
        this(title, subtitle, bgImage, fgImage, depthImage, image, timestamp, "", 1578442815830L);
    }


    private DrawableGalleryItem(@NonNull String title, @NonNull String subtitle,
                                @Nullable Integer bgImage, @Nullable Integer fgImage,
                                @Nullable Integer depthImage, @NonNull Integer image, Long timestamp, String ownerId, long createdAt) {
        super(title, subtitle, bgImage, fgImage, depthImage, image);
        // Display name and icon stay null, so getDisplayName and getIcon fall back to the app
        // display name and the launcher icon.
        this.clearDisplayName();
        this.clearIcon();
        // A null Long timestamp throws NullPointerException when unboxed here.
        this.setTimestamp(timestamp);
        this.setOwnerId(ownerId);
        this.setCreatedAt(createdAt);
        // Owner name is read from the remote config value under this key at construction; items
        // restored from a Parcel keep the name that was written instead.
        this.setOwnerName(RemoteConfigManager.getInstance().remoteConfig.getString("lucid_gallery_post_owner_id"));
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final Object getIcon() {
        // Null or 0 falls back to the round launcher drawable, so this never returns null.
        return ((icon == null) || ((Integer)icon == 0)) ? R.drawable.ic_launcher_round : (Integer)icon;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(subtitle);
        // Nulls become 0 so they fit writeInt; the string fields go through writeString, which
        // accepts null.
        dest.writeInt(bgImage == null ? (int)0 : (Integer)bgImage);
        dest.writeInt(fgImage == null ? (int)0 : (Integer)fgImage);
        dest.writeInt(depthImage == null ? (int)0 : (Integer)depthImage);
        dest.writeInt(image == null ? (int)0 : (Integer)image);
        dest.writeString(displayName);
        dest.writeInt(this.icon == null ? (int)0 : (Integer)this.icon);
        dest.writeLong(timestamp);
        dest.writeLong(modifiedTime);
        dest.writeString(description);
        dest.writeInt(liked ? (int)1 : (int)0);
        dest.writeString(ownerId);
        dest.writeString(ownerName);
        dest.writeInt(featured ? (int)1 : (int)0);
        dest.writeLong(createdAt);
    }
}
