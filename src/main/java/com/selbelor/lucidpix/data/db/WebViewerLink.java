package com.selbelor.lucidpix.data.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * One row of the `webviewer` table: the web viewer url of an image and depth file pair.
 */
@Entity(tableName = "webviewer")
public class WebViewerLink {

  @PrimaryKey
  @NonNull
  public String image;

  public String depth;

  String url;

  public WebViewerLink() {
  }

  @Ignore
  public WebViewerLink(@NonNull String image, String depth, String url) {
    this.image = image;
    this.depth = depth;
    this.url = url;
  }

  public String getUrl() {
    return url;
  }
}
