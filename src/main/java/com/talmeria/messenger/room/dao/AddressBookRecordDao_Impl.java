/*
 * Implements AddressBookRecordDao by binding SQL by hand over one RoomDatabase. The constructor
 * builds three statement adapters (insert, delete, update), each mapping AddressBookRecord fields
 * to numbered parameters in a fixed column order. Each write method runs one adapter inside its
 * own transaction. Each read method acquires a pooled query, binds any argument and copies cursor
 * columns onto new records through their setters. It then closes the cursor and releases the query
 * in a finally block, so both happen even when mapping throws.
 */
package com.talmeria.messenger.room.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.talmeria.messenger.room.entity.AddressBookRecord;

import java.util.ArrayList;
import java.util.List;

public class AddressBookRecordDao_Impl implements AddressBookRecordDao {
  /**
   * Shared by all three adapters and every query method; every transaction and query goes through
   * this one database.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfAddressBookRecord;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAddressBookRecord;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfAddressBookRecord;

  public AddressBookRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE means a row that clashes on a unique or primary key is removed and this
    // record is written in its place, so inserting a duplicate key does not fail.
    this.__insertionAdapterOfAddressBookRecord = new EntityInsertionAdapter<AddressBookRecord>(__db) {
      @Override
      public String createQuery() {
        // The bind positions follow this column list: 1 uid, 2 nick, 3 chatUid, 4 secure, 5
        // secret, 6 readMessages, 7 unreadMessages, 8 lastMessage, 9 lastMessageTime; a column
        // change must update the list and bind together.
        return "INSERT OR REPLACE INTO `AddressBookRecord`(`uid`,`nick`,`chatUid`,`secure`,`secret`,`readMessages`,`unreadMessages`,`lastMessage`,`lastMessageTime`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AddressBookRecord value) {
        // Reference-typed fields are checked for null first and bound as SQL NULL, so a missing
        // value is stored as NULL rather than being passed to bindString or bindBlob.
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
        if (value.getNick() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getNick());
        }
        if (value.getChatUid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getChatUid());
        }
        // SQLite has no boolean type, so secure is stored as an integer: true binds 1 and false
        // binds 0.
        final int _tmp;
        _tmp = value.isSecure() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        // secret is written as raw bytes into a BLOB column; a null array becomes NULL.
        if (value.getSecret() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.getSecret());
        }
        // The two counters and lastMessageTime are bound straight as longs with no null branch, so
        // these columns always receive a number.
        stmt.bindLong(6, value.getReadMessages());
        stmt.bindLong(7, value.getUnreadMessages());
        if (value.getLastMessage() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getLastMessage());
        }
        stmt.bindLong(9, value.getLastMessageTime());
      }
    };
    // Deletes by uid only; every other field of the passed record is ignored.
    this.__deletionAdapterOfAddressBookRecord = new EntityDeletionOrUpdateAdapter<AddressBookRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `AddressBookRecord` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AddressBookRecord value) {
        // A null uid binds NULL, and uid = NULL is never true in SQL, so such a delete removes no
        // row.
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
      }
    };
    // OR ABORT makes a constraint violation end the statement with an exception rather than
    // replacing rows as the insert does.
    this.__updateAdapterOfAddressBookRecord = new EntityDeletionOrUpdateAdapter<AddressBookRecord>(__db) {
      @Override
      public String createQuery() {
        // Parameters 1 to 9 use the same column order as the insert; parameter 10 is the uid in
        // the WHERE clause.
        return "UPDATE OR ABORT `AddressBookRecord` SET `uid` = ?,`nick` = ?,`chatUid` = ?,`secure` = ?,`secret` = ?,`readMessages` = ?,`unreadMessages` = ?,`lastMessage` = ?,`lastMessageTime` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AddressBookRecord value) {
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
        if (value.getNick() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getNick());
        }
        if (value.getChatUid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getChatUid());
        }
        final int _tmp;
        _tmp = value.isSecure() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.getSecret() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.getSecret());
        }
        stmt.bindLong(6, value.getReadMessages());
        stmt.bindLong(7, value.getUnreadMessages());
        if (value.getLastMessage() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getLastMessage());
        }
        stmt.bindLong(9, value.getLastMessageTime());
        // Parameter 10 repeats the record's own uid, so the matched row is the one with that uid
        // and its uid is rewritten to the same value; for example, uid "a" binds "a" at both 1 and
        // 10. A record whose uid has no row updates nothing and inserts nothing.
        if (value.getUid() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getUid());
        }
      }
    };
  }

  @Override
  public void insert(final AddressBookRecord record) {
    // The transaction is marked successful only after the adapter returns; endTransaction in
    // finally then commits, or rolls back if the insert threw.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAddressBookRecord.insert(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final AddressBookRecord record) {
    __db.beginTransaction();
    try {
      // Same transaction pattern as insert; handle binds the uid and runs the DELETE for this one
      // record.
      __deletionAdapterOfAddressBookRecord.handle(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final AddressBookRecord record) {
    __db.beginTransaction();
    try {
      // handle binds all ten parameters and runs the UPDATE; an abort exception skips
      // setTransactionSuccessful, so the transaction rolls back.
      __updateAdapterOfAddressBookRecord.handle(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public AddressBookRecord read(String uid) {
    final String _sql = "SELECT * FROM AddressBookRecord WHERE uid = ? LIMIT 1";
    // acquire takes a pooled statement sized for one argument, which must be handed back with
    // release; the finally block does that after closing the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uid binds NULL, which matches no row because uid = NULL is never true, so the method
    // returns null.
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are resolved by name once before mapping; getColumnIndexOrThrow throws if
      // the result has no such column.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
      final int _cursorIndexOfChatUid = _cursor.getColumnIndexOrThrow("chatUid");
      final int _cursorIndexOfSecure = _cursor.getColumnIndexOrThrow("secure");
      final int _cursorIndexOfSecret = _cursor.getColumnIndexOrThrow("secret");
      final int _cursorIndexOfReadMessages = _cursor.getColumnIndexOrThrow("readMessages");
      final int _cursorIndexOfUnreadMessages = _cursor.getColumnIndexOrThrow("unreadMessages");
      final int _cursorIndexOfLastMessage = _cursor.getColumnIndexOrThrow("lastMessage");
      final int _cursorIndexOfLastMessageTime = _cursor.getColumnIndexOrThrow("lastMessageTime");
      final AddressBookRecord _result;
      // moveToFirst is false for an empty result, which gives null; with LIMIT 1, at most one row
      // is ever mapped.
      if(_cursor.moveToFirst()) {
        _result = new AddressBookRecord();
        final String _tmpUid;
        _tmpUid = _cursor.getString(_cursorIndexOfUid);
        _result.setUid(_tmpUid);
        final String _tmpNick;
        _tmpNick = _cursor.getString(_cursorIndexOfNick);
        _result.setNick(_tmpNick);
        final String _tmpChatUid;
        _tmpChatUid = _cursor.getString(_cursorIndexOfChatUid);
        _result.setChatUid(_tmpChatUid);
        final boolean _tmpSecure;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSecure);
        // Any non-zero stored value reads back as true, so 1 or 2 both give true, matching the 1/0
        // written by the adapters.
        _tmpSecure = _tmp != 0;
        _result.setSecure(_tmpSecure);
        final byte[] _tmpSecret;
        _tmpSecret = _cursor.getBlob(_cursorIndexOfSecret);
        _result.setSecret(_tmpSecret);
        final long _tmpReadMessages;
        _tmpReadMessages = _cursor.getLong(_cursorIndexOfReadMessages);
        _result.setReadMessages(_tmpReadMessages);
        final long _tmpUnreadMessages;
        _tmpUnreadMessages = _cursor.getLong(_cursorIndexOfUnreadMessages);
        _result.setUnreadMessages(_tmpUnreadMessages);
        final String _tmpLastMessage;
        _tmpLastMessage = _cursor.getString(_cursorIndexOfLastMessage);
        _result.setLastMessage(_tmpLastMessage);
        final long _tmpLastMessageTime;
        _tmpLastMessageTime = _cursor.getLong(_cursorIndexOfLastMessageTime);
        _result.setLastMessageTime(_tmpLastMessageTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the statement goes back to the pool, and both steps run on
      // every exit, including an exception from the mapping above.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AddressBookRecord> getAll() {
    final String _sql = "SELECT * FROM AddressBookRecord";
    // There is no argument to bind, so the pooled statement is acquired with a count of 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
      final int _cursorIndexOfChatUid = _cursor.getColumnIndexOrThrow("chatUid");
      final int _cursorIndexOfSecure = _cursor.getColumnIndexOrThrow("secure");
      final int _cursorIndexOfSecret = _cursor.getColumnIndexOrThrow("secret");
      final int _cursorIndexOfReadMessages = _cursor.getColumnIndexOrThrow("readMessages");
      final int _cursorIndexOfUnreadMessages = _cursor.getColumnIndexOrThrow("unreadMessages");
      final int _cursorIndexOfLastMessage = _cursor.getColumnIndexOrThrow("lastMessage");
      final int _cursorIndexOfLastMessageTime = _cursor.getColumnIndexOrThrow("lastMessageTime");
      // The list is pre-sized to the row count; an empty table yields an empty list, never null.
      final List<AddressBookRecord> _result = new ArrayList<AddressBookRecord>(_cursor.getCount());
      // A new cursor starts before the first row, so moveToNext visits each row once, in whatever
      // order SQLite returns, because the query has no ORDER BY.
      while(_cursor.moveToNext()) {
        final AddressBookRecord _item;
        _item = new AddressBookRecord();
        final String _tmpUid;
        _tmpUid = _cursor.getString(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final String _tmpNick;
        _tmpNick = _cursor.getString(_cursorIndexOfNick);
        _item.setNick(_tmpNick);
        final String _tmpChatUid;
        _tmpChatUid = _cursor.getString(_cursorIndexOfChatUid);
        _item.setChatUid(_tmpChatUid);
        final boolean _tmpSecure;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSecure);
        _tmpSecure = _tmp != 0;
        _item.setSecure(_tmpSecure);
        final byte[] _tmpSecret;
        _tmpSecret = _cursor.getBlob(_cursorIndexOfSecret);
        _item.setSecret(_tmpSecret);
        final long _tmpReadMessages;
        _tmpReadMessages = _cursor.getLong(_cursorIndexOfReadMessages);
        _item.setReadMessages(_tmpReadMessages);
        final long _tmpUnreadMessages;
        _tmpUnreadMessages = _cursor.getLong(_cursorIndexOfUnreadMessages);
        _item.setUnreadMessages(_tmpUnreadMessages);
        final String _tmpLastMessage;
        _tmpLastMessage = _cursor.getString(_cursorIndexOfLastMessage);
        _item.setLastMessage(_tmpLastMessage);
        final long _tmpLastMessageTime;
        _tmpLastMessageTime = _cursor.getLong(_cursorIndexOfLastMessageTime);
        _item.setLastMessageTime(_tmpLastMessageTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AddressBookRecord findByChatUid(String uid) {
    // Same mapping as read but matched on chatUid; there is no ORDER BY, so when several rows
    // share a chatUid, LIMIT 1 returns whichever one SQLite yields first.
    final String _sql = "SELECT * FROM AddressBookRecord WHERE chatUid = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument binds NULL, which matches no row, so null is returned even if some stored
    // rows have a NULL chatUid.
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
      final int _cursorIndexOfChatUid = _cursor.getColumnIndexOrThrow("chatUid");
      final int _cursorIndexOfSecure = _cursor.getColumnIndexOrThrow("secure");
      final int _cursorIndexOfSecret = _cursor.getColumnIndexOrThrow("secret");
      final int _cursorIndexOfReadMessages = _cursor.getColumnIndexOrThrow("readMessages");
      final int _cursorIndexOfUnreadMessages = _cursor.getColumnIndexOrThrow("unreadMessages");
      final int _cursorIndexOfLastMessage = _cursor.getColumnIndexOrThrow("lastMessage");
      final int _cursorIndexOfLastMessageTime = _cursor.getColumnIndexOrThrow("lastMessageTime");
      final AddressBookRecord _result;
      if(_cursor.moveToFirst()) {
        _result = new AddressBookRecord();
        final String _tmpUid;
        _tmpUid = _cursor.getString(_cursorIndexOfUid);
        _result.setUid(_tmpUid);
        final String _tmpNick;
        _tmpNick = _cursor.getString(_cursorIndexOfNick);
        _result.setNick(_tmpNick);
        final String _tmpChatUid;
        _tmpChatUid = _cursor.getString(_cursorIndexOfChatUid);
        _result.setChatUid(_tmpChatUid);
        final boolean _tmpSecure;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSecure);
        _tmpSecure = _tmp != 0;
        _result.setSecure(_tmpSecure);
        final byte[] _tmpSecret;
        _tmpSecret = _cursor.getBlob(_cursorIndexOfSecret);
        _result.setSecret(_tmpSecret);
        final long _tmpReadMessages;
        _tmpReadMessages = _cursor.getLong(_cursorIndexOfReadMessages);
        _result.setReadMessages(_tmpReadMessages);
        final long _tmpUnreadMessages;
        _tmpUnreadMessages = _cursor.getLong(_cursorIndexOfUnreadMessages);
        _result.setUnreadMessages(_tmpUnreadMessages);
        final String _tmpLastMessage;
        _tmpLastMessage = _cursor.getString(_cursorIndexOfLastMessage);
        _result.setLastMessage(_tmpLastMessage);
        final long _tmpLastMessageTime;
        _tmpLastMessageTime = _cursor.getLong(_cursorIndexOfLastMessageTime);
        _result.setLastMessageTime(_tmpLastMessageTime);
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
