/*
 * Declares the app's Room database: the four entity classes whose tables it holds and one abstract
 * getter per DAO, which MfcDatabase_Impl fills in with lazily built instances.
 */
package com.talmeria.messenger.room.database;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

import com.talmeria.messenger.room.dao.AddressBookRecordDao;
import com.talmeria.messenger.room.dao.AddressBookRecordRxDao;
import com.talmeria.messenger.room.dao.ChatRecordDao;
import com.talmeria.messenger.room.dao.PrivateKeyRecordDao;
import com.talmeria.messenger.room.dao.WalletAddressRecordDao;
import com.talmeria.messenger.room.entity.AddressBookRecord;
import com.talmeria.messenger.room.entity.ChatRecord;
import com.talmeria.messenger.room.entity.PrivateKeyRecord;
import com.talmeria.messenger.room.entity.WalletAddressRecord;

/**
 * Version 1 is the schema version handed to the open helper, and exportSchema false stops Room
 * from writing a schema file.
 */
@Database(entities = {AddressBookRecord.class,
        ChatRecord.class,
        PrivateKeyRecord.class,
        WalletAddressRecord.class}, version = 1, exportSchema = false)
public
abstract class MfcDatabase extends RoomDatabase {
    public abstract
    AddressBookRecordDao getAddressBookRecordDao();
    public abstract
    ChatRecordDao getChatRecordDao();
    public abstract
    PrivateKeyRecordDao getPrivateKeyRecordDao();
    public abstract
    WalletAddressRecordDao getWalletAddressRecordDao();
    // The Rx DAO is served from the same database instance as the plain address-book DAO.
    public abstract
    AddressBookRecordRxDao getAddressBookRecordRxDao();
}
