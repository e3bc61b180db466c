/*
 * Maps AddressBookRecord objects to and from the AddressBookRecord table through the one
 * RoomDatabase handed to the constructor. The constructor builds three statement adapters:
 * insert-or-replace, delete by uid, and update by uid. Each write method runs one of them inside
 * its own transaction, so each write commits or rolls back on its own. The three read methods
 * return Flowables built with RxRoom. Their callables re-run a bound query whenever the
 * AddressBookRecord table is reported changed, and turn the cursor rows into fresh
 * AddressBookRecord objects each time.
 */
package com.talmeria.messenger.room.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.database.Cursor;

import com.talmeria.messenger.room.entity.AddressBookRecord;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public class AddressBookRecordRxDao_Impl implements AddressBookRecordRxDao {
  // Database that every adapter and query in this class runs against; it is set once by the
  // constructor and never replaced.
  private final RoomDatabase __db;

  // Reusable insert statement; its bind fills the nine placeholders from one record, in the column
  // order of the INSERT.
  private final EntityInsertionAdapter __insertionAdapterOfAddressBookRecord;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAddressBookRecord;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfAddressBookRecord;

  public AddressBookRecordRxDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE means a record that clashes with an existing row on a unique or primary
    // key replaces that row instead of failing, so insert also serves as an overwrite.
    this.__insertionAdapterOfAddressBookRecord = new EntityInsertionAdapter<AddressBookRecord>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `AddressBookRecord`(`uid`,`nick`,`chatUid`,`secure`,`secret`,`readMessages`,`unreadMessages`,`lastMessage`,`lastMessageTime`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AddressBookRecord value) {
        // Placeholders are 1-based and follow the column list in createQuery; a null String field
        // is bound as SQL NULL instead of being passed to bindString.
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
        // The boolean is stored as an integer, 1 for true and 0 for false; the readers below turn
        // any nonzero value back into true.
        final int _tmp;
        _tmp = value.isSecure() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        // secret is bound as a blob, so the byte array goes in as raw bytes; a null array stays
        // NULL.
        if (value.getSecret() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.getSecret());
        }
        // readMessages, unreadMessages and lastMessageTime are primitive longs, so they cannot be
        // null and are bound with no check.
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
    // Deletes by uid alone; every other field of the passed record is ignored. A null uid binds
    // NULL, and since uid = NULL is never true in SQL, no row is deleted.
    this.__deletionAdapterOfAddressBookRecord = new EntityDeletionOrUpdateAdapter<AddressBookRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `AddressBookRecord` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AddressBookRecord value) {
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
      }
    };
    // UPDATE OR ABORT makes a constraint violation abort the statement and throw, and the update
    // method's transaction then rolls back.
    this.__updateAdapterOfAddressBookRecord = new EntityDeletionOrUpdateAdapter<AddressBookRecord>(__db) {
      @Override
      public String createQuery() {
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
        // uid is bound twice: at 1 to set the column and at 10 to choose the row. The row
        // rewritten is therefore the one whose uid already equals the record's uid, so update
        // cannot move a row to a new uid, and a record with no matching row changes nothing.
        if (value.getUid() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getUid());
        }
      }
    };
  }

  @Override
  public void insert(AddressBookRecord addressBookRecord) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // block rolls the write back; only a run that reaches setTransactionSuccessful commits.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAddressBookRecord.insert(addressBookRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(AddressBookRecord addressBookRecord) {
    __db.beginTransaction();
    try {
      // handle binds the record's uid and runs the delete; a record with no matching row is not an
      // error, it simply removes nothing.
      __deletionAdapterOfAddressBookRecord.handle(addressBookRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(AddressBookRecord addressBookRecord) {
    __db.beginTransaction();
    try {
      __updateAdapterOfAddressBookRecord.handle(addressBookRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Emits the record whose uid matches. It is queried again on every change to the
  // AddressBookRecord table, including changes to other rows.
  @Override
  public Flowable<AddressBookRecord> read(String uid) {
    final String _sql = "SELECT * FROM AddressBookRecord WHERE uid = ?";
    // Takes a pooled query sized for one argument; the argument is bound once here, and the same
    // bound statement serves every re-run of the callable.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uid binds NULL, which matches no row under SQL equality, so the callable yields null.
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    return RxRoom.createFlowable(__db, new String[]{"AddressBookRecord"}, new Callable<AddressBookRecord>() {
      // The statement goes back to Room's pool only when the garbage collector finalizes this
      // callable, because the Flowable may re-run the query at any time while the callable is
      // alive.
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public AddressBookRecord call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Columns are located by name because SELECT * fixes no order; if a column is absent
          // from the table, getColumnIndexOrThrow throws IllegalArgumentException rather than
          // reading the wrong column.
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
          // Only the first row is mapped; the query has no LIMIT, so any further rows with the
          // same uid are ignored, and an empty result gives null.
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
            // secure comes back as an int: 0 maps to false and any other value, for example 1 or
            // 2, to true.
            _tmp = _cursor.getInt(_cursorIndexOfSecure);
            _tmpSecure = _tmp != 0;
            _result.setSecure(_tmpSecure);
            final byte[] _tmpSecret;
            // getBlob returns null for a NULL column, so a record saved without a secret reads
            // back with a null array.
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
          // The cursor is closed after every run, including when mapping throws; the statement
          // itself stays bound for the next run.
          _cursor.close();
        }
      }
    });
  }

  // Emits every record, newest lastMessageTime first, as a new list each time the table changes.
  // An empty table gives an empty list, never null, and rows with equal lastMessageTime have no
  // defined order.
  @Override
  public Flowable<List<AddressBookRecord>> getAll() {
    final String _sql = "SELECT * FROM AddressBookRecord order by lastMessageTime desc";
    // The query has no placeholders, so it is acquired with an argument count of 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createFlowable(__db, new String[]{"AddressBookRecord"}, new Callable<List<AddressBookRecord>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<AddressBookRecord> call() throws Exception {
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
          // The list is presized to the cursor's row count, so adding rows never has to grow it.
          final List<AddressBookRecord> _result = new ArrayList<AddressBookRecord>(_cursor.getCount());
          // A fresh cursor sits before the first row, so this loop visits each row exactly once,
          // in the query's sort order.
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
        }
      }
    });
  }

  // Works like read but matches on chatUid. There is no LIMIT and only the first row is mapped, so
  // when several records share a chatUid the query does not fix which one is emitted.
  @Override
  public Flowable<AddressBookRecord> findByChatUid(String chatUid) {
    final String _sql = "SELECT * FROM AddressBookRecord WHERE chatUid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null chatUid binds NULL, which matches no row, so the result is null even when records
    // with a null chatUid exist.
    if (chatUid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatUid);
    }
    return RxRoom.createFlowable(__db, new String[]{"AddressBookRecord"}, new Callable<AddressBookRecord>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public AddressBookRecord call() throws Exception {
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
          // An empty result gives null; otherwise the first row is mapped column by column exactly
          // as in read.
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
        }
      }
    });
  }
}
