/*
 * Photo of type 2, created from an RGB path alone. The depth path is set only when the photo is
 * restored from a Parcel, so a freshly built instance returns null from getDepthPath. Parceling
 * writes the base fields and then both paths. Deletion removes both files, but only the RGB path
 * is scanned and only the RGB result is returned.
 */
package com.selbelor.lucidpix.model.photo;

import android.os.Parcel;

import com.selbelor.util.FileUtils;
import com.selbelor.util.MediaUtils;
import com.selbelor.lucidpix.LucidPixApplication;

public class DefectivePhoto extends AbstractPhoto {

  private String rgbPath;
  private String depthPath;

  public DefectivePhoto(String rgbPath, long timestamp) {
    super(2, timestamp, true /*always flagged*/);
    this.rgbPath = rgbPath;
  }

  @Override
  public final String getRgbPath() {
    return this.rgbPath;
  }

  public static final Creator<DefectivePhoto> CREATOR = new Creator<DefectivePhoto>() {
    @Override
    public DefectivePhoto createFromParcel(Parcel source) {
      return new DefectivePhoto(source);
    }

    @Override
    public DefectivePhoto[] newArray(int size) {
      return new DefectivePhoto[size];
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
   * Reads both strings even though the public constructor sets only the RGB path, which keeps the
   * layout identical to writeToParcel.
   */
  public DefectivePhoto(Parcel in) {
    super(in);
    this.rgbPath = in.readString();
    this.depthPath = in.readString();
  }

  @Override
  public boolean deleteFiles() {
    // The result of the depth deletion is discarded, so the return value depends only on the RGB
    // file.
    boolean b1 = FileUtils.deleteFile(rgbPath);
    FileUtils.deleteFile(this.depthPath);
    MediaUtils.scanFiles(LucidPixApplication.getAppContext(), new String[]{this.rgbPath});
    return b1;
  }

  @Override
  public String toString() {
    return "DefectivePhoto{" +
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
