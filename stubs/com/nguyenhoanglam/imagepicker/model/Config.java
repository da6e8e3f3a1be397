// Stand-in for the image-picker library (com.github.nguyenhoanglam:ImagePicker), which no registry here serves:
// the picker's settings, handed to the picking screen in an Intent under "ImagePickerConfig". Colours are kept as
// "#RRGGBB" strings; an unset colour reads as the picker's default.
package com.nguyenhoanglam.imagepicker.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Config implements Parcelable {
    public static final String EXTRA_CONFIG = "ImagePickerConfig";
    public static final String EXTRA_IMAGES = "ImagePickerImages";
    public static final int RC_PICK_IMAGES = 100;

    private String toolbarColor;
    private String statusBarColor;
    private String progressBarColor;
    private String backgroundColor;
    private boolean isMultipleMode;
    private boolean isFolderMode;
    private boolean isShowCamera;
    private int maxSize;
    private String folderTitle;
    private String imageTitle;
    private boolean isKeepScreenOn;

    public Config() {
    }

    protected Config(Parcel in) {
        this.toolbarColor = in.readString();
        this.statusBarColor = in.readString();
        this.progressBarColor = in.readString();
        this.backgroundColor = in.readString();
        this.isMultipleMode = in.readByte() != 0;
        this.isFolderMode = in.readByte() != 0;
        this.isShowCamera = in.readByte() != 0;
        this.maxSize = in.readInt();
        this.folderTitle = in.readString();
        this.imageTitle = in.readString();
        this.isKeepScreenOn = in.readByte() != 0;
    }

    private static int color(String value, String fallback) {
        return Color.parseColor(TextUtils.isEmpty(value) ? fallback : value);
    }

    public int getToolbarColor() {
        return color(toolbarColor, "#212121");
    }

    public void setToolbarColor(String toolbarColor) {
        this.toolbarColor = toolbarColor;
    }

    public int getStatusBarColor() {
        return color(statusBarColor, "#000000");
    }

    public void setStatusBarColor(String statusBarColor) {
        this.statusBarColor = statusBarColor;
    }

    public int getProgressBarColor() {
        return color(progressBarColor, "#4CAF50");
    }

    public void setProgressBarColor(String progressBarColor) {
        this.progressBarColor = progressBarColor;
    }

    public int getBackgroundColor() {
        return color(backgroundColor, "#212121");
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public boolean isMultipleMode() {
        return isMultipleMode;
    }

    public void setMultipleMode(boolean multipleMode) {
        this.isMultipleMode = multipleMode;
    }

    public boolean isFolderMode() {
        return isFolderMode;
    }

    public void setFolderMode(boolean folderMode) {
        this.isFolderMode = folderMode;
    }

    public boolean isShowCamera() {
        return isShowCamera;
    }

    public void setShowCamera(boolean showCamera) {
        this.isShowCamera = showCamera;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public String getFolderTitle() {
        return folderTitle;
    }

    public void setFolderTitle(String folderTitle) {
        this.folderTitle = folderTitle;
    }

    public String getImageTitle() {
        return imageTitle;
    }

    public void setImageTitle(String imageTitle) {
        this.imageTitle = imageTitle;
    }

    public boolean isKeepScreenOn() {
        return isKeepScreenOn;
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        this.isKeepScreenOn = keepScreenOn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toolbarColor);
        dest.writeString(statusBarColor);
        dest.writeString(progressBarColor);
        dest.writeString(backgroundColor);
        dest.writeByte(isMultipleMode ? (byte) 1 : (byte) 0);
        dest.writeByte(isFolderMode ? (byte) 1 : (byte) 0);
        dest.writeByte(isShowCamera ? (byte) 1 : (byte) 0);
        dest.writeInt(maxSize);
        dest.writeString(folderTitle);
        dest.writeString(imageTitle);
        dest.writeByte(isKeepScreenOn ? (byte) 1 : (byte) 0);
    }

    public static final Creator<Config> CREATOR = new Creator<Config>() {
        @Override
        public Config createFromParcel(Parcel source) {
            return new Config(source);
        }

        @Override
        public Config[] newArray(int size) {
            return new Config[size];
        }
    };
}
