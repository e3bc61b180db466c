/*
 * Stores and reads MessageChannel rows through Room. The constructor builds one insertion adapter
 * tied to the database. insert runs that adapter inside a transaction. getAll wraps a SELECT in a
 * Flowable that RxRoom re-evaluates when the MessageChannel table changes, and it maps each cursor
 * row to a new MessageChannel.
 */
package com.velvitor.messenger.room;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.database.Cursor;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public class MessageChannelDao_Impl implements MessageChannelDao {
  private final RoomDatabase __db;

  /**
   * Holds the INSERT statement text and its binding logic; it is created once per DAO and reused
   * by every insert call.
   */
  private final EntityInsertionAdapter __insertionAdapterOfMessageChannel;

  public MessageChannelDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessageChannel = new EntityInsertionAdapter<MessageChannel>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a row whose userId already exists fail with a constraint error instead of
        // replacing the stored row, since userId is the primary key.
        return "INSERT OR ABORT INTO `MessageChannel`(`userId`,`nickname`,`lastReadTime`,`cipherKey`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageChannel value) {
        // Null strings are bound as SQL NULL, but the schema declares userId and nickname NOT
        // NULL, so such a row is rejected at insert time; a null cipherKey is stored as NULL.
        if (value.getUserId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserId());
        }
        if (value.getNickname() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getNickname());
        }
        stmt.bindLong(3, value.getLastReadTime());
        if (value.getCipherKey() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindBlob(4, value.getCipherKey());
        }
      }
    };
  }

  @Override
  public void insert(MessageChannel mChannel) {
    // The insert is committed only if setTransactionSuccessful runs; an exception from the adapter
    // skips that call, so endTransaction rolls the insert back and the exception propagates.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMessageChannel.insert(mChannel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Flowable<List<MessageChannel>> getAll() {
    final String _sql = "SELECT * FROM MessageChannel";
    // The query takes zero bind arguments, and this one acquired statement is reused by every
    // re-run of call below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table-name array tells RxRoom which invalidations trigger a new query, so each write to
    // MessageChannel emits a fresh full list.
    return RxRoom.createFlowable(__db, new String[]{"MessageChannel"}, new Callable<List<MessageChannel>>() {
      @Override
      public List<MessageChannel> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column indexes are looked up once per query, not once per row; a missing column throws
          // IllegalArgumentException.
          final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
          final int _cursorIndexOfNickname = _cursor.getColumnIndexOrThrow("nickname");
          final int _cursorIndexOfLastReadTime = _cursor.getColumnIndexOrThrow("lastReadTime");
          final int _cursorIndexOfCipherKey = _cursor.getColumnIndexOrThrow("cipherKey");
          // The list is presized to the row count; an empty table yields an empty list, not null.
          final List<MessageChannel> _result = new ArrayList<MessageChannel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MessageChannel _item;
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final String _tmpNickname;
            _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
            final long _tmpLastReadTime;
            _tmpLastReadTime = _cursor.getLong(_cursorIndexOfLastReadTime);
            final byte[] _tmpCipherKey;
            _tmpCipherKey = _cursor.getBlob(_cursorIndexOfCipherKey);
            _item = new MessageChannel(_tmpUserId,_tmpNickname,_tmpLastReadTime,_tmpCipherKey);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled statement is returned only when the callable is garbage-collected, because it
      // must outlive every emission.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
