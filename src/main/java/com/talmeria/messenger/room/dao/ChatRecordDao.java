/*
 * Declares a lookup of at most one ChatRecord by chatUid; insert, update and delete come from
 * ICrudDao.
 */
package com.talmeria.messenger.room.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.talmeria.messenger.room.entity.ChatRecord;
import com.talmeria.messenger.room.interfaces.ICrudDao;

@Dao
public interface ChatRecordDao extends ICrudDao<ChatRecord> {
    @Query("SELECT * FROM ChatRecord WHERE chatUid = :chatUid LIMIT 1")
    ChatRecord read(String chatUid);
}
