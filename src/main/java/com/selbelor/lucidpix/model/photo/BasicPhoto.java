/*
 * Photo of type 1, backed by an RGB image path and a depth image path that are both supplied at
 * construction. It serializes the two paths after the base fields and returns the RGB path as its
 * revised image as well. On a delete request it removes both files and then passes both paths to
 * MediaUtils.scanFiles.
 */
package com.selbelor.lucidpix.model.photo;

import android.os.Parcel;

import com.selbelor.util.FileUtils;
import com.selbelor.util.MediaUtils;
import com.selbelor.lucidpix.LucidPixApplication;

public class BasicPhoto extends AbstractPhoto {

  private String rgbPath;
  private String depthPath;

  public BasicPhoto(String rgbPath, String depthPath, long timestamp) {
    // New photos built through this constructor are not flagged.
    this(rgbPath, depthPath, timestamp, false);
  }

  public BasicPhoto(String rgbPath, String depthPath, long timestamp, boolean flagged) {
    super(1, timestamp, flagged);
    this.rgbPath = rgbPath;
    this.depthPath = depthPath;
  }

  @Override
  public final String getRgbPath() {
    return this.rgbPath;
  }

  public static final Creator<BasicPhoto> CREATOR = new Creator() {
    public BasicPhoto createFromParcel(Parcel source) {
      return new BasicPhoto(source);
    }

    public BasicPhoto[] newArray(int size) {
      return new BasicPhoto[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public final String getDepthPath() {
    return this.depthPath;
  }

  @Override
  public final String getRevisedRgbPath() {
    return this.rgbPath;
  }

  /**
   * Reads the two strings after the base fields, in the same order writeToParcel writes them.
   */
  public BasicPhoto(Parcel in) {
    super(in);
    this.rgbPath = in.readString();
    this.depthPath = in.readString();
  }

  @Override
  public boolean deleteFiles() {
    // Both deletions run even if the first fails, and the scan covers both paths either way; the
    // result is true only when both deletions succeed.
    boolean b1 = FileUtils.deleteFile(rgbPath);
    boolean b2 = FileUtils.deleteFile(this.depthPath);
    MediaUtils.scanFiles(LucidPixApplication.getAppContext(), new String[]{this.rgbPath, this.depthPath});
    return b1 && b2;
  }

  @Override
  public String toString() {
    return "BasicPhoto{" +
        "mRgbPath='" + (rgbPath == null ? "null" : rgbPath) + '\'' +
        ", mDepthPath='" + (depthPath == null ? "null" : depthPath) + '\'' +
        '}';
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(this.rgbPath);
    dest.writeString(this.depthPath);
  }

}
