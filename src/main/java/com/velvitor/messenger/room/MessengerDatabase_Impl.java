/*
 * Defines the schema and lifecycle of a Room database with a single MessageChannel table.
 * createOpenHelper supplies a delegate whose callbacks create or drop that table and check its
 * shape after a migration. When the database opens, the delegate stores the database handle and
 * starts invalidation tracking before it runs the registered callbacks. The invalidation tracker
 * watches MessageChannel, which lets the DAO's Flowable query again after a change. The DAO is
 * created lazily and shared.
 */
package com.velvitor.messenger.room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class MessengerDatabase_Impl extends MessengerDatabase {
  /**
   * volatile lets the unlocked read in messageChannelsDao see a fully constructed instance.
   */
  private volatile MessageChannelDao _messageChannelDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 1 is the schema version the delegate reports. The first hash passed below is the same one
    // written into room_master_table, which lets Room compare the stored schema with this code.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MessageChannel` (`userId` TEXT NOT NULL, `nickname` TEXT NOT NULL, `lastReadTime` INTEGER NOT NULL, `cipherKey` BLOB, PRIMARY KEY(`userId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"1d5d092948d6a02161d6b4e521d42486\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `MessageChannel`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the invalidation tracker is initialised and before the user
        // callbacks run, because both may use it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsMessageChannel = new HashMap<String, TableInfo.Column>(4);
        // The arguments are name, SQL type, not-null flag and primary-key position: userId is
        // position 1 and the only key column, and cipherKey is the only nullable column.
        _columnsMessageChannel.put("userId", new TableInfo.Column("userId", "TEXT", true, 1));
        _columnsMessageChannel.put("nickname", new TableInfo.Column("nickname", "TEXT", true, 0));
        _columnsMessageChannel.put("lastReadTime", new TableInfo.Column("lastReadTime", "INTEGER", true, 0));
        _columnsMessageChannel.put("cipherKey", new TableInfo.Column("cipherKey", "BLOB", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessageChannel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessageChannel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessageChannel = new TableInfo("MessageChannel", _columnsMessageChannel, _foreignKeysMessageChannel, _indicesMessageChannel);
        final TableInfo _existingMessageChannel = TableInfo.read(_db, "MessageChannel");
        // Any difference in columns, foreign keys or indices from the table actually present fails
        // the open, so the DAO never runs against a mismatched table.
        if (! _infoMessageChannel.equals(_existingMessageChannel)) {
          throw new IllegalStateException("Migration didn't properly handle MessageChannel(com.velvitor.messenger.room.MessageChannel).\n"
                  + " Expected:\n" + _infoMessageChannel + "\n"
                  + " Found:\n" + _existingMessageChannel);
        }
      }
    }, "1d5d092948d6a02161d6b4e521d42486", "3ed1ff7a360b637cb137ac68b5986885");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration chooses the SQLite implementation; this class supplies
    // only the database name and the callback.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "MessageChannel");
  }

  @Override
  public void clearAllTables() {
    // The method refuses the main thread because the delete, checkpoint and VACUUM below block on
    // disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `MessageChannel`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs whether or not the delete committed, and a full checkpoint copies the
      // write-ahead log back into the main database file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so when this call is nested in a caller's
      // transaction the compaction is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MessageChannelDao messageChannelsDao() {
    // This is double-checked locking: once the DAO is set, the fast path returns without locking,
    // and the re-check under the lock keeps two threads from each building a DAO.
    if (_messageChannelDao != null) {
      return _messageChannelDao;
    } else {
      synchronized(this) {
        if(_messageChannelDao == null) {
          _messageChannelDao = new MessageChannelDao_Impl(this);
        }
        return _messageChannelDao;
      }
    }
  }
}
