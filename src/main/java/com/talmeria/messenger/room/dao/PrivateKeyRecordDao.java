/*
 * Declares the reads of PrivateKeyRecord rows, either all of them or one by uid; insert, update
 * and delete come from ICrudDao.
 */
package com.talmeria.messenger.room.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.talmeria.messenger.room.entity.PrivateKeyRecord;
import com.talmeria.messenger.room.interfaces.ICrudDao;
import com.talmeria.messenger.room.interfaces.IReadAllDao;

import java.util.List;

@Dao
public interface PrivateKeyRecordDao extends ICrudDao<PrivateKeyRecord>, IReadAllDao<PrivateKeyRecord> {

    /**
     * No ORDER BY, so row order is whatever SQLite returns.
     */
    @Override
    @Query("SELECT * FROM PrivateKeyRecord")
    List<PrivateKeyRecord> getAll();

    @Query("SELECT * FROM PrivateKeyRecord WHERE uid = :uid LIMIT 1")
    PrivateKeyRecord read(String uid);
}
