/*
 * Declares blocking Room queries over AddressBookRecord rows: an unordered full listing and
 * single-row lookups by uid or by chatUid. Insert, update and delete are not declared here and
 * come from the extended interfaces.
 */
package com.talmeria.messenger.room.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.talmeria.messenger.room.entity.AddressBookRecord;
import com.talmeria.messenger.room.interfaces.ICrudDao;
import com.talmeria.messenger.room.interfaces.IReadAllDao;

import java.util.List;

@Dao
public interface AddressBookRecordDao extends ICrudDao<AddressBookRecord>,
        IReadAllDao<AddressBookRecord> {
    @Query("SELECT * FROM AddressBookRecord")
    @Override
    List<AddressBookRecord> getAll();

    /**
     * LIMIT 1 yields one record, or null when no row has that uid.
     */
    @Query("SELECT * FROM AddressBookRecord WHERE uid = :uid LIMIT 1")
    AddressBookRecord read(String uid);

    @Query("SELECT * FROM AddressBookRecord WHERE chatUid = :uid LIMIT 1")
    AddressBookRecord findByChatUid(String uid);
}
