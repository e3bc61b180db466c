/*
 * Implements MfcDatabase by supplying the open helper, the invalidation tracker and the DAO
 * instances for the tables AddressBookRecord, ChatRecord, PrivateKeyRecord and
 * WalletAddressRecord. createOpenHelper wraps a RoomOpenHelper delegate that creates or drops
 * these tables, checks an existing file's schema column by column, and forwards create and open
 * events to registered callbacks. clearAllTables empties the four tables in one transaction and
 * then compacts the file. Each DAO getter builds its implementation once per database instance and
 * hands it this database, so the DAOs share its connection and transactions.
 */
package com.talmeria.messenger.room.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.talmeria.messenger.room.dao.AddressBookRecordDao;
import com.talmeria.messenger.room.dao.AddressBookRecordDao_Impl;
import com.talmeria.messenger.room.dao.AddressBookRecordRxDao;
import com.talmeria.messenger.room.dao.AddressBookRecordRxDao_Impl;
import com.talmeria.messenger.room.dao.ChatRecordDao;
import com.talmeria.messenger.room.dao.ChatRecordDao_Impl;
import com.talmeria.messenger.room.dao.PrivateKeyRecordDao;
import com.talmeria.messenger.room.dao.PrivateKeyRecordDao_Impl;
import com.talmeria.messenger.room.dao.WalletAddressRecordDao;
import com.talmeria.messenger.room.dao.WalletAddressRecordDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class MfcDatabase_Impl extends MfcDatabase {
  /**
   * Each DAO field is volatile so that the unlocked null check in its getter sees a fully built
   * instance published by another thread.
   */
  private volatile AddressBookRecordDao _addressBookRecordDao;

  private volatile ChatRecordDao _chatRecordDao;

  private volatile PrivateKeyRecordDao _privateKeyRecordDao;

  private volatile WalletAddressRecordDao _walletAddressRecordDao;

  private volatile AddressBookRecordRxDao _addressBookRecordRxDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 passed to the delegate is the schema version it reports; the two strings after the
    // delegate are given to RoomOpenHelper, which checks the identity hash stored in the file
    // against them on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS leaves a table that is already present untouched; key columns and all
        // INTEGER columns are NOT NULL, while the other TEXT and BLOB columns allow NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AddressBookRecord` (`uid` TEXT NOT NULL, `nick` TEXT, `chatUid` TEXT, `secure` INTEGER NOT NULL, `secret` BLOB, `readMessages` INTEGER NOT NULL, `unreadMessages` INTEGER NOT NULL, `lastMessage` TEXT, `lastMessageTime` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChatRecord` (`chatUid` TEXT NOT NULL, `mesageCount` INTEGER NOT NULL, PRIMARY KEY(`chatUid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PrivateKeyRecord` (`uid` TEXT NOT NULL, `x` TEXT, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WalletAddressRecord` (`productId` TEXT NOT NULL, `address` TEXT, `status` TEXT, PRIMARY KEY(`productId`))");
        // room_master_table keeps one row whose identity_hash equals the first string passed to
        // RoomOpenHelper below, so a later open can tell whether the file was built with this
        // schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"d2b9ddc832fb3e7bb6ca3a07e772f69c\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the four entity tables are dropped; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `AddressBookRecord`");
        _db.execSQL("DROP TABLE IF EXISTS `ChatRecord`");
        _db.execSQL("DROP TABLE IF EXISTS `PrivateKeyRecord`");
        _db.execSQL("DROP TABLE IF EXISTS `WalletAddressRecord`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks may be null when no callbacks were registered, so each loop is guarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored and the invalidation tracker is set up before user callbacks
        // run, so a callback that queries or observes tables finds both ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Each table's expected columns, foreign keys and indices are compared with TableInfo.read
      // of the actual file; any difference throws IllegalStateException listing both versions and
      // stops the open, instead of failing later at the first query.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsAddressBookRecord = new HashMap<String, TableInfo.Column>(9);
        // The Column arguments are name, SQLite type, not-null flag and primary-key position: 1
        // marks the single-column key and 0 any other column.
        _columnsAddressBookRecord.put("uid", new TableInfo.Column("uid", "TEXT", true, 1));
        _columnsAddressBookRecord.put("nick", new TableInfo.Column("nick", "TEXT", false, 0));
        _columnsAddressBookRecord.put("chatUid", new TableInfo.Column("chatUid", "TEXT", false, 0));
        _columnsAddressBookRecord.put("secure", new TableInfo.Column("secure", "INTEGER", true, 0));
        _columnsAddressBookRecord.put("secret", new TableInfo.Column("secret", "BLOB", false, 0));
        _columnsAddressBookRecord.put("readMessages", new TableInfo.Column("readMessages", "INTEGER", true, 0));
        _columnsAddressBookRecord.put("unreadMessages", new TableInfo.Column("unreadMessages", "INTEGER", true, 0));
        _columnsAddressBookRecord.put("lastMessage", new TableInfo.Column("lastMessage", "TEXT", false, 0));
        _columnsAddressBookRecord.put("lastMessageTime", new TableInfo.Column("lastMessageTime", "INTEGER", true, 0));
        // No table declares foreign keys or indices, so both expected sets stay empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysAddressBookRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAddressBookRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAddressBookRecord = new TableInfo("AddressBookRecord", _columnsAddressBookRecord, _foreignKeysAddressBookRecord, _indicesAddressBookRecord);
        final TableInfo _existingAddressBookRecord = TableInfo.read(_db, "AddressBookRecord");
        if (! _infoAddressBookRecord.equals(_existingAddressBookRecord)) {
          throw new IllegalStateException("Migration didn't properly handle AddressBookRecord(com.talmeria.messenger.room.entity.AddressBookRecord).\n"
                  + " Expected:\n" + _infoAddressBookRecord + "\n"
                  + " Found:\n" + _existingAddressBookRecord);
        }
        final HashMap<String, TableInfo.Column> _columnsChatRecord = new HashMap<String, TableInfo.Column>(2);
        _columnsChatRecord.put("chatUid", new TableInfo.Column("chatUid", "TEXT", true, 1));
        // Names here must match the CREATE TABLE text exactly, including mesageCount, or
        // validation throws.
        _columnsChatRecord.put("mesageCount", new TableInfo.Column("mesageCount", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatRecord = new TableInfo("ChatRecord", _columnsChatRecord, _foreignKeysChatRecord, _indicesChatRecord);
        final TableInfo _existingChatRecord = TableInfo.read(_db, "ChatRecord");
        if (! _infoChatRecord.equals(_existingChatRecord)) {
          throw new IllegalStateException("Migration didn't properly handle ChatRecord(com.talmeria.messenger.room.entity.ChatRecord).\n"
                  + " Expected:\n" + _infoChatRecord + "\n"
                  + " Found:\n" + _existingChatRecord);
        }
        final HashMap<String, TableInfo.Column> _columnsPrivateKeyRecord = new HashMap<String, TableInfo.Column>(2);
        _columnsPrivateKeyRecord.put("uid", new TableInfo.Column("uid", "TEXT", true, 1));
        _columnsPrivateKeyRecord.put("x", new TableInfo.Column("x", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrivateKeyRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrivateKeyRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrivateKeyRecord = new TableInfo("PrivateKeyRecord", _columnsPrivateKeyRecord, _foreignKeysPrivateKeyRecord, _indicesPrivateKeyRecord);
        final TableInfo _existingPrivateKeyRecord = TableInfo.read(_db, "PrivateKeyRecord");
        if (! _infoPrivateKeyRecord.equals(_existingPrivateKeyRecord)) {
          throw new IllegalStateException("Migration didn't properly handle PrivateKeyRecord(com.talmeria.messenger.room.entity.PrivateKeyRecord).\n"
                  + " Expected:\n" + _infoPrivateKeyRecord + "\n"
                  + " Found:\n" + _existingPrivateKeyRecord);
        }
        final HashMap<String, TableInfo.Column> _columnsWalletAddressRecord = new HashMap<String, TableInfo.Column>(3);
        _columnsWalletAddressRecord.put("productId", new TableInfo.Column("productId", "TEXT", true, 1));
        _columnsWalletAddressRecord.put("address", new TableInfo.Column("address", "TEXT", false, 0));
        _columnsWalletAddressRecord.put("status", new TableInfo.Column("status", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWalletAddressRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWalletAddressRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWalletAddressRecord = new TableInfo("WalletAddressRecord", _columnsWalletAddressRecord, _foreignKeysWalletAddressRecord, _indicesWalletAddressRecord);
        final TableInfo _existingWalletAddressRecord = TableInfo.read(_db, "WalletAddressRecord");
        if (! _infoWalletAddressRecord.equals(_existingWalletAddressRecord)) {
          throw new IllegalStateException("Migration didn't properly handle WalletAddressRecord(com.talmeria.messenger.room.entity.WalletAddressRecord).\n"
                  + " Expected:\n" + _infoWalletAddressRecord + "\n"
                  + " Found:\n" + _existingWalletAddressRecord);
        }
      }
    }, "d2b9ddc832fb3e7bb6ca3a07e772f69c", "e7494a1d874887772abb299a5cba23a0");
    // The helper opens the file named in the configuration and routes its create, open and upgrade
    // events to the RoomOpenHelper callback built above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    // The factory taken from the configuration decides which SQLite implementation backs the
    // helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These are the table names the tracker watches; a table missing here would never notify
    // observers of writes to it.
    return new InvalidationTracker(this, "AddressBookRecord","ChatRecord","PrivateKeyRecord","WalletAddressRecord");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless main-thread queries were allowed for this
    // database.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction, so if one fails, none of the tables is emptied.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `AddressBookRecord`");
      _db.execSQL("DELETE FROM `ChatRecord`");
      _db.execSQL("DELETE FROM `PrivateKeyRecord`");
      _db.execSQL("DELETE FROM `WalletAddressRecord`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes pending changes into the main
      // file, and its cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open, for example when clearAllTables is called from within one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AddressBookRecordDao getAddressBookRecordDao() {
    // Double-checked locking: the fast path returns the cached DAO without locking, and the
    // synchronized recheck ensures that two threads racing on the first call build only one
    // instance.
    if (_addressBookRecordDao != null) {
      return _addressBookRecordDao;
    } else {
      synchronized(this) {
        if(_addressBookRecordDao == null) {
          _addressBookRecordDao = new AddressBookRecordDao_Impl(this);
        }
        return _addressBookRecordDao;
      }
    }
  }

  @Override
  public ChatRecordDao getChatRecordDao() {
    // Same lazy, once-only construction as above, here for ChatRecord.
    if (_chatRecordDao != null) {
      return _chatRecordDao;
    } else {
      synchronized(this) {
        if(_chatRecordDao == null) {
          _chatRecordDao = new ChatRecordDao_Impl(this);
        }
        return _chatRecordDao;
      }
    }
  }

  @Override
  public PrivateKeyRecordDao getPrivateKeyRecordDao() {
    // Same lazy, once-only construction, here for PrivateKeyRecord.
    if (_privateKeyRecordDao != null) {
      return _privateKeyRecordDao;
    } else {
      synchronized(this) {
        if(_privateKeyRecordDao == null) {
          _privateKeyRecordDao = new PrivateKeyRecordDao_Impl(this);
        }
        return _privateKeyRecordDao;
      }
    }
  }

  @Override
  public WalletAddressRecordDao getWalletAddressRecordDao() {
    // The wallet DAO built here is WalletAddressRecordDao_Impl, which runs its statements and
    // transactions through this database.
    if (_walletAddressRecordDao != null) {
      return _walletAddressRecordDao;
    } else {
      synchronized(this) {
        if(_walletAddressRecordDao == null) {
          _walletAddressRecordDao = new WalletAddressRecordDao_Impl(this);
        }
        return _walletAddressRecordDao;
      }
    }
  }

  @Override
  public AddressBookRecordRxDao getAddressBookRecordRxDao() {
    // Same lazy, once-only construction for the Rx DAO, which also receives this database.
    if (_addressBookRecordRxDao != null) {
      return _addressBookRecordRxDao;
    } else {
      synchronized(this) {
        if(_addressBookRecordRxDao == null) {
          _addressBookRecordRxDao = new AddressBookRecordRxDao_Impl(this);
        }
        return _addressBookRecordRxDao;
      }
    }
  }
}
