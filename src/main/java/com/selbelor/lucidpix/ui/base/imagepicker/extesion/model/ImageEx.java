/*
 * Wraps a library Image as an IPhoto. The image path serves as both RGB paths, the thumbnail path
 * is reported as the depth path, and the selection flag doubles as the photo flag. Extra fields
 * are parcelled after the base ones, and deleteFiles removes both the image and thumbnail files
 * from storage.
 */
package com.selbelor.lucidpix.ui.base.imagepicker.extesion.model;

import android.os.Parcel;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.util.FileUtils;
import com.selbelor.util.MediaUtils;
import com.nguyenhoanglam.imagepicker.model.Image;

public class ImageEx extends Image implements IPhoto {

    public String thumbnailPath;
    private boolean selected;
    private long dateTaken;

    /**
     * Images built with this constructor start flagged as selected.
     */
    public ImageEx(long id, String name, String path, String thumbnailPath, long dateTaken) {
        super(id, name, path);
        this.dateTaken = dateTaken;
        this.thumbnailPath = thumbnailPath;
        selected = true;
    }

    public ImageEx(Parcel in) {
        // Reads the date, thumbnail path and selection in the same order writeToParcel writes
        // them; a byte of 0 means unselected.
        super(in);
        this.dateTaken = in.readLong();
        this.thumbnailPath = in.readString();
        selected = in.readByte() != 0;
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public String getRgbPath() {
        return getPath();
    }

    @Override
    public String getRevisedRgbPath() {
        return getPath();
    }

    @Override
    public String getDepthPath() {
        return thumbnailPath;
    }

    @Override
    public boolean isFlagged() {
        return selected;
    }

    @Override
    public void setFlagged(boolean isSelected) {
        selected =isSelected;
    }

    @Override
    public long getTimestamp() {
        return dateTaken;
    }

    @Override
    public boolean deleteFiles() {
        // Both deletions are attempted even if the first fails, and both paths are then handed to
        // the media scan. The result is true only when both deletes succeed.
        boolean b1 = FileUtils.deleteFile(getPath());
        boolean b2 = FileUtils.deleteFile(thumbnailPath);
        MediaUtils.scanFiles(LucidPixApplication.getAppContext(), new String[]{getPath(), thumbnailPath});
        return b1 && b2;

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(this.dateTaken);
        dest.writeString(this.thumbnailPath);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    public static final Creator<ImageEx> CREATOR = new Creator<ImageEx>() {
        @Override
        public ImageEx createFromParcel(Parcel source) {
            return new ImageEx(source);
        }

        @Override
        public ImageEx[] newArray(int size) {
            return new ImageEx[size];
        }
    };
}
