/*
 * Holds one process-wide Room database, built on first request. It uses the application context so
 * that a passed activity is not kept alive by the singleton.
 */
package com.selbelor.lucidpix.data.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's Room database: one `webviewer` table at version 1. Room.databaseBuilder loads the
 * generated LucidDatabase_Impl of this package.
 */
@Database(entities = {WebViewerLink.class}, version = 1, exportSchema = false)
public abstract class LucidDatabase extends RoomDatabase {

  private static final String DATABASE_NAME = "lucid_database";

  private static volatile LucidDatabase instance;

  public abstract WebViewerDao getWebViewerDao();

  public static LucidDatabase getInstance(Context context) {
    if (instance == null) {
      synchronized (LucidDatabase.class) {
        // The inner check keeps threads that raced past the outer check from building a second
        // database over the same file.
        if (instance == null) {
          // No migrations are registered here, so raising the version number needs matching
          // migrations added to this builder.
          instance = Room.databaseBuilder(context.getApplicationContext(), LucidDatabase.class,
              DATABASE_NAME).build();
        }
      }
    }
    return instance;
  }
}
