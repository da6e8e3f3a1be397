/*
 * Implements WebViewerDao on Room. insert waits until subscription, then runs an INSERT OR REPLACE
 * inside a transaction and emits the row id. findLink binds its two arguments immediately but runs
 * the query only when the Single is subscribed, and readLink maps the first matching row or
 * signals an empty result as an error. Both paths go through the RoomDatabase passed to the
 * constructor.
 */
package com.selbelor.lucidpix.data.db;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Single;

import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WebViewerDao_Impl implements WebViewerDao {
  final RoomDatabase database;

  final EntityInsertionAdapter<WebViewerLink> insertionAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  public WebViewerDao_Impl(RoomDatabase database) {
    this.database = database;
    // Image, depth and url go to placeholders 1 to 3 in that order, and null fields are bound as
    // SQL NULL, which the NOT NULL key rejects for image.
    this.insertionAdapter = new EntityInsertionAdapter<WebViewerLink>(database) {
      @Override
      public String createQuery() {
        // OR REPLACE deletes any existing row with the same image before inserting, so insert acts
        // as an upsert keyed on image.
        return "INSERT OR REPLACE INTO `webviewer` (`image`,`depth`,`url`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WebViewerLink value) {
        if (value.image == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.image);
        }
        if (value.depth == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.depth);
        }
        if (value.getUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUrl());
        }
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM webviewer";
        return _query;
      }
    };
  }

  @Override
  public Single<Long> insert(final WebViewerLink webViewerLink) {
    // fromCallable runs insertLink on the subscribing thread, once per subscription.
    return Single.fromCallable(new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        return insertLink(webViewerLink);
      }
    });
  }

  @Override
  public Single<WebViewerLink> findLink(String image, String depth) {
    // With `= ?`, an argument bound as NULL matches no row in SQL, so findLink with a null image
    // or depth ends in an empty-result error.
    final String _sql = "SELECT * FROM webviewer WHERE image = ? AND depth = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (image == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, image);
    }
    _argIndex = 2;
    if (depth == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, depth);
    }
    // RxRoom.createSingle calls readLink on subscription, and the pooled statement is released
    // only when this callable is garbage collected.
    return RxRoom.createSingle(new Callable<WebViewerLink>() {
      @Override
      public WebViewerLink call() throws Exception {
        return readLink(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  private Long insertLink(WebViewerLink entity) {
    database.beginTransaction();
    try {
      // endTransaction without setTransactionSuccessful rolls back, so a throwing insert leaves
      // nothing behind.
      final long _result = insertionAdapter.insertAndReturnId(entity);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  private WebViewerLink readLink(final RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfDepth = CursorUtil.getColumnIndexOrThrow(_cursor, "depth");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final WebViewerLink _result;
      // The query has LIMIT 1, so only the first row is read. No row gives an
      // EmptyResultSetException, which the Single delivers as an error.
      if(_cursor.moveToFirst()) {
        _result = new WebViewerLink();
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        _result.image = _tmpImage;
        final String _tmpDepth;
        _tmpDepth = _cursor.getString(_cursorIndexOfDepth);
        _result.depth = _tmpDepth;
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _result.url = _tmpUrl;
      } else {
        _result = null;
      }
      if(_result == null) {
        throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }
}
