/*
 * Implements WalletAddressRecordDao on a RoomDatabase by turning each record into SQL against the
 * WalletAddressRecord table, which is keyed by productId. The constructor builds three statement
 * adapters once: insert-or-replace, delete by key and update by key. Each write method runs its
 * adapter inside a transaction on the shared database. read binds the id into a pooled query,
 * copies the first matching row into a new record, and releases the cursor and the query in a
 * finally block.
 */
package com.talmeria.messenger.room.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.talmeria.messenger.room.entity.WalletAddressRecord;

public class WalletAddressRecordDao_Impl implements WalletAddressRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfWalletAddressRecord;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfWalletAddressRecord;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfWalletAddressRecord;

  public WalletAddressRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Each adapter compiles its SQL once per DAO and rebinds values on every call; bind indexes
    // are 1-based and must follow the column order written in createQuery.
    this.__insertionAdapterOfWalletAddressRecord = new EntityInsertionAdapter<WalletAddressRecord>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes inserting an existing productId overwrite that row instead of failing
        // on the key conflict.
        return "INSERT OR REPLACE INTO `WalletAddressRecord`(`productId`,`address`,`status`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WalletAddressRecord value) {
        if (value.getProductId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getProductId());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAddress());
        }
        if (value.getStatus() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getStatus());
        }
      }
    };
    this.__deletionAdapterOfWalletAddressRecord = new EntityDeletionOrUpdateAdapter<WalletAddressRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `WalletAddressRecord` WHERE `productId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WalletAddressRecord value) {
        if (value.getProductId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getProductId());
        }
      }
    };
    this.__updateAdapterOfWalletAddressRecord = new EntityDeletionOrUpdateAdapter<WalletAddressRecord>(__db) {
      @Override
      public String createQuery() {
        // productId is bound both as the new value and as the WHERE key, so an update never moves
        // a row to another key; a record with no stored row updates nothing and raises no error.
        return "UPDATE OR ABORT `WalletAddressRecord` SET `productId` = ?,`address` = ?,`status` = ? WHERE `productId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WalletAddressRecord value) {
        if (value.getProductId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getProductId());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAddress());
        }
        if (value.getStatus() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getStatus());
        }
        if (value.getProductId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getProductId());
        }
      }
    };
  }

  @Override
  public void insert(WalletAddressRecord obj) {
    // The finally block ends the transaction either way; if the adapter throws,
    // setTransactionSuccessful is skipped and the write is rolled back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfWalletAddressRecord.insert(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(WalletAddressRecord obj) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfWalletAddressRecord.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(WalletAddressRecord obj) {
    __db.beginTransaction();
    try {
      __updateAdapterOfWalletAddressRecord.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public WalletAddressRecord read(String uid) {
    final String _sql = "SELECT * FROM WalletAddressRecord WHERE productId = ? LIMIT 1";
    // The statement comes from a shared pool and must be released after the cursor is closed, as
    // the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uid is bound as NULL, and productId = NULL never matches in SQL, so read(null)
    // returns null.
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are found by name, so the mapping does not depend on the column order of SELECT *,
      // and it throws if the table lacks one of the columns.
      final int _cursorIndexOfProductId = _cursor.getColumnIndexOrThrow("productId");
      final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final WalletAddressRecord _result;
      // LIMIT 1 together with moveToFirst maps only the first matching row; an empty result gives
      // null, so callers must check for it.
      if(_cursor.moveToFirst()) {
        _result = new WalletAddressRecord();
        final String _tmpProductId;
        _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
        _result.setProductId(_tmpProductId);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        _result.setAddress(_tmpAddress);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        _result.setStatus(_tmpStatus);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
