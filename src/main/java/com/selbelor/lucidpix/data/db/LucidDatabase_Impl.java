/*
 * Builds the Room database for its single `webviewer` table. createOpenHelper gives a version-1
 * RoomOpenHelper delegate to the configured SQLite helper factory; the delegate creates, drops,
 * validates and opens the schema. onOpen stores the opened database and starts invalidation
 * tracking before user callbacks run, and the tracker from createInvalidationTracker watches only
 * `webviewer`. The DAO is built lazily once and then shared, and clearAllTables empties the table
 * in a transaction and then compacts the file.
 */
package com.selbelor.lucidpix.data.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LucidDatabase_Impl extends LucidDatabase {
  private volatile WebViewerDao _webViewerDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The two strings after the delegate are the identity hash and legacy hash that RoomOpenHelper
    // compares with the value stored in room_master_table to detect a changed schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // `image` is a NOT NULL primary key, so each image value identifies at most one row, while
        // `depth` and `url` may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `webviewer` (`image` TEXT NOT NULL, `depth` TEXT, `url` TEXT, PRIMARY KEY(`image`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'edeaac22c7c091fc3f22ac49ca797014')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the data table is dropped, and registered callbacks are told afterwards that the
        // data was lost.
        _db.execSQL("DROP TABLE IF EXISTS `webviewer`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored first so that invalidation tracking and the user onOpen
        // callbacks, which run next, work against this instance.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The expected shape mirrors createAllTables: image is non-null at primary-key position 1,
        // the other columns are nullable and outside the key, and there are no foreign keys or
        // indices.
        final HashMap<String, TableInfo.Column> _columnsWebviewer = new HashMap<String, TableInfo.Column>(3);
        _columnsWebviewer.put("image", new TableInfo.Column("image", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebviewer.put("depth", new TableInfo.Column("depth", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebviewer.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWebviewer = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWebviewer = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWebviewer = new TableInfo("webviewer", _columnsWebviewer, _foreignKeysWebviewer, _indicesWebviewer);
        final TableInfo _existingWebviewer = TableInfo.read(_db, "webviewer");
        // Any difference in columns, key positions, foreign keys or indices fails validation with
        // a message that shows both shapes.
        if (! _infoWebviewer.equals(_existingWebviewer)) {
          return new RoomOpenHelper.ValidationResult(false, "webviewer(com.selbelor.lucidpix.data.db.WebViewerLink).\n"
                  + " Expected:\n" + _infoWebviewer + "\n"
                  + " Found:\n" + _existingWebviewer);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "edeaac22c7c091fc3f22ac49ca797014", "240659dd456f7401fc3c20a11d404cac");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views, so only the `webviewer` table name is observed.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "webviewer");
  }

  @Override
  public void clearAllTables() {
    // Room rejects this call on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `webviewer`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs in finally, so it happens even if the DELETE failed. The checkpoint copies WAL
      // pages into the main file, and VACUUM runs only outside an enclosing transaction because
      // SQLite refuses it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public WebViewerDao getWebViewerDao() {
    // The volatile field lets the fast path skip the lock, and the second null check inside the
    // lock stops two threads from each building a DAO.
    if (_webViewerDao != null) {
      return _webViewerDao;
    } else {
      synchronized(this) {
        if(_webViewerDao == null) {
          _webViewerDao = new WebViewerDao_Impl(LucidDatabase_Impl.this);
        }
        return _webViewerDao;
      }
    }
  }
}
