/*
 * Declares the Room DAO for WalletAddressRecord rows: the CRUD operations inherited from ICrudDao
 * plus a lookup that returns at most one row by productId.
 */
package com.talmeria.messenger.room.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.talmeria.messenger.room.entity.WalletAddressRecord;
import com.talmeria.messenger.room.interfaces.ICrudDao;

@Dao
public
interface WalletAddressRecordDao extends ICrudDao<WalletAddressRecord>{
    @Query("SELECT * FROM WalletAddressRecord WHERE " +
            "productId = :uid LIMIT 1")
    WalletAddressRecord read(final String uid);
}
