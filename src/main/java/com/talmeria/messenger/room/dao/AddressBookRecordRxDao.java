/*
 * Declares reactive Room access to AddressBookRecord rows: the queries return RxJava Flowables
 * that emit again whenever the table changes, while insert, update and delete stay plain blocking
 * calls.
 */
package com.talmeria.messenger.room.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.talmeria.messenger.room.entity.AddressBookRecord;

import io.reactivex.Flowable;

import java.util.List;

@Dao
public interface AddressBookRecordRxDao {
    /**
     * Sorted newest lastMessageTime first, unlike the unordered blocking getAll.
     */
    @Query("SELECT * FROM AddressBookRecord order by lastMessageTime desc")
    Flowable<List<AddressBookRecord>> getAll();

    @Query("SELECT * FROM AddressBookRecord WHERE uid = :uid")
    Flowable<AddressBookRecord> read(String uid);

    @Query("SELECT * FROM AddressBookRecord WHERE chatUid = :uid")
    Flowable<AddressBookRecord> findByChatUid(String uid);

    /**
     * REPLACE overwrites a conflicting existing row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AddressBookRecord record);

    @Update
    void update(AddressBookRecord record);

    @Delete
    void delete(AddressBookRecord record);
}
