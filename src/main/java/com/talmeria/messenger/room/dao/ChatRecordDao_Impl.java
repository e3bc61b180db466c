/*
 * Stores ChatRecord objects, each a chatUid and a mesageCount, in the ChatRecord table through the
 * given RoomDatabase. The constructor builds three statement adapters: insert-or-replace, delete
 * by chatUid and update by chatUid. Each write method runs one of them inside its own transaction.
 * read queries synchronously on the calling thread and returns a plain object or null, not a
 * stream.
 */
package com.talmeria.messenger.room.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.talmeria.messenger.room.entity.ChatRecord;

@SuppressWarnings({"unchecked", "deprecation"})
public class ChatRecordDao_Impl implements ChatRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfChatRecord;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfChatRecord;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfChatRecord;

  public ChatRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE makes a record that clashes with an existing row on a unique or primary
    // key replace that row instead of failing.
    this.__insertionAdapterOfChatRecord = new EntityInsertionAdapter<ChatRecord>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ChatRecord`(`chatUid`,`mesageCount`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRecord value) {
        // Placeholders are 1-based; a null chatUid is bound as SQL NULL instead of being passed to
        // bindString.
        if (value.getChatUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getChatUid());
        }
        // mesageCount is a primitive long, so it is bound with no null check.
        stmt.bindLong(2, value.getMesageCount());
      }
    };
    // Deletes by chatUid only; a null chatUid binds NULL, which matches nothing, so no row is
    // removed.
    this.__deletionAdapterOfChatRecord = new EntityDeletionOrUpdateAdapter<ChatRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ChatRecord` WHERE `chatUid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRecord value) {
        if (value.getChatUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getChatUid());
        }
      }
    };
    this.__updateAdapterOfChatRecord = new EntityDeletionOrUpdateAdapter<ChatRecord>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT throws on a constraint violation, and the surrounding transaction in
        // update then rolls back.
        return "UPDATE OR ABORT `ChatRecord` SET `chatUid` = ?,`mesageCount` = ? WHERE `chatUid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatRecord value) {
        if (value.getChatUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getChatUid());
        }
        stmt.bindLong(2, value.getMesageCount());
        // chatUid fills both the SET at 1 and the WHERE at 3. update therefore rewrites only
        // mesageCount on the row already holding that chatUid and cannot rename it; with no such
        // row it changes nothing.
        if (value.getChatUid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getChatUid());
        }
      }
    };
  }

  @Override
  public void insert(ChatRecord chatRecord) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // block rolls back; otherwise the write commits.
    __db.beginTransaction();
    try {
      __insertionAdapterOfChatRecord.insert(chatRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(ChatRecord chatRecord) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfChatRecord.handle(chatRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(ChatRecord chatRecord) {
    __db.beginTransaction();
    try {
      __updateAdapterOfChatRecord.handle(chatRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ChatRecord read(String chatUid) {
    // LIMIT 1 caps the result at one row. A null chatUid binds NULL, which matches nothing under
    // SQL equality, so read(null) returns null.
    final String _sql = "SELECT * FROM ChatRecord WHERE chatUid = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (chatUid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatUid);
    }
    // The query runs at once on the calling thread; columns are then found by name because SELECT
    // * fixes no order.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfChatUid = _cursor.getColumnIndexOrThrow("chatUid");
      final int _cursorIndexOfMesageCount = _cursor.getColumnIndexOrThrow("mesageCount");
      final ChatRecord _result;
      // moveToFirst is false on an empty result, which makes read return null rather than an empty
      // ChatRecord.
      if(_cursor.moveToFirst()) {
        _result = new ChatRecord();
        final String _tmpChatUid;
        _tmpChatUid = _cursor.getString(_cursorIndexOfChatUid);
        _result.setChatUid(_tmpChatUid);
        final long _tmpMesageCount;
        _tmpMesageCount = _cursor.getLong(_cursorIndexOfMesageCount);
        _result.setMesageCount(_tmpMesageCount);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Both the cursor close and the return of the statement to Room's pool happen even when
      // mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
