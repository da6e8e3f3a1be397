/*
 * Common contract for the photo types: parcelable, with a type code, a timestamp, a flag state,
 * three image paths and file deletion.
 */
package com.selbelor.lucidpix.model.photo;

import android.os.Parcelable;

public interface IPhoto extends Parcelable {

  int getType();

  void setFlagged(boolean flagged);

  long getTimestamp();

  boolean isFlagged();

  String getRgbPath();

  String getDepthPath();

  String getRevisedRgbPath();

  boolean deleteFiles();
}
