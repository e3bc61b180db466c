/*
 * Moves PrivateKeyRecord objects, each holding a uid and a String x, between memory and the
 * PrivateKeyRecord table through the given RoomDatabase. The constructor builds three statement
 * adapters, and the write methods run each one inside its own transaction. The two reads query
 * synchronously on the calling thread. Each read closes its cursor and returns its pooled
 * statement before handing back a plain object, null or a list.
 */
package com.talmeria.messenger.room.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.talmeria.messenger.room.entity.PrivateKeyRecord;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public class PrivateKeyRecordDao_Impl implements PrivateKeyRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfPrivateKeyRecord;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfPrivateKeyRecord;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfPrivateKeyRecord;

  public PrivateKeyRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE makes a record that clashes with an existing row on a unique or primary
    // key replace that row instead of failing.
    this.__insertionAdapterOfPrivateKeyRecord = new EntityInsertionAdapter<PrivateKeyRecord>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `PrivateKeyRecord`(`uid`,`x`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PrivateKeyRecord value) {
        // Placeholders are 1-based and follow the column list; a null String field becomes SQL
        // NULL instead of reaching bindString.
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
        if (value.getX() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getX());
        }
      }
    };
    // Deletes by uid only, ignoring x; a null uid binds NULL, which matches nothing, so no row is
    // removed.
    this.__deletionAdapterOfPrivateKeyRecord = new EntityDeletionOrUpdateAdapter<PrivateKeyRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `PrivateKeyRecord` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PrivateKeyRecord value) {
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
      }
    };
    this.__updateAdapterOfPrivateKeyRecord = new EntityDeletionOrUpdateAdapter<PrivateKeyRecord>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT throws on a constraint violation, and the surrounding transaction in
        // update then rolls back.
        return "UPDATE OR ABORT `PrivateKeyRecord` SET `uid` = ?,`x` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PrivateKeyRecord value) {
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
        if (value.getX() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getX());
        }
        // uid fills both the SET at 1 and the WHERE at 3, so update rewrites only x on the row
        // that already has this uid and never renames a row.
        if (value.getUid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUid());
        }
      }
    };
  }

  @Override
  public void insert(PrivateKeyRecord privateKeyRecord) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // block rolls the write back; otherwise it commits.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPrivateKeyRecord.insert(privateKeyRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(PrivateKeyRecord privateKeyRecord) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfPrivateKeyRecord.handle(privateKeyRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(PrivateKeyRecord privateKeyRecord) {
    __db.beginTransaction();
    try {
      __updateAdapterOfPrivateKeyRecord.handle(privateKeyRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public PrivateKeyRecord read(String uid) {
    // LIMIT 1 caps the result at one row. A null uid binds NULL, which matches nothing under SQL
    // equality, so read(null) returns null.
    final String _sql = "SELECT * FROM PrivateKeyRecord WHERE uid = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    // The query runs at once on the calling thread; columns are then resolved by name because
    // SELECT * fixes no order.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfX = _cursor.getColumnIndexOrThrow("x");
      final PrivateKeyRecord _result;
      // An empty result leaves moveToFirst false, and read returns null rather than an empty
      // record.
      if(_cursor.moveToFirst()) {
        _result = new PrivateKeyRecord();
        final String _tmpUid;
        _tmpUid = _cursor.getString(_cursorIndexOfUid);
        _result.setUid(_tmpUid);
        final String _tmpX;
        _tmpX = _cursor.getString(_cursorIndexOfX);
        _result.setX(_tmpX);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the statement returned to Room's pool even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PrivateKeyRecord> getAll() {
    final String _sql = "SELECT * FROM PrivateKeyRecord";
    // The query has no placeholders, so it is acquired with an argument count of 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfX = _cursor.getColumnIndexOrThrow("x");
      // The list is presized to the row count; an empty table yields an empty list, never null.
      final List<PrivateKeyRecord> _result = new ArrayList<PrivateKeyRecord>(_cursor.getCount());
      // A fresh cursor sits before the first row, so each row is visited and mapped exactly once.
      while(_cursor.moveToNext()) {
        final PrivateKeyRecord _item;
        _item = new PrivateKeyRecord();
        final String _tmpUid;
        _tmpUid = _cursor.getString(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final String _tmpX;
        _tmpX = _cursor.getString(_cursorIndexOfX);
        _item.setX(_tmpX);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cleanup runs in finally, so the cursor is closed and the statement released even if a
      // column lookup or mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
