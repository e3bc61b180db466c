/*
 * Declares Room queries that read address book records by user id or in full, each returning a
 * different RxJava type.
 */
package com.velvitor.messenger.room

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Query

import com.talmeria.messenger.room.entity.AddressBookRecord

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

@Dao
interface AddressBookRxDao {

    @Query("SELECT * FROM AddressBookRecord")
    fun getAll(): Maybe<List<AddressBookRecord>>

    /**
     * Room's Maybe completes without a value when no row matches the id.
     */
    @Query("SELECT * FROM AddressBookRecord WHERE uid = :userId")
    fun getById(userId: String): Maybe<AddressBookRecord>

    /**
     * Room's Flowable re-queries on table changes; with no matching row it emits nothing.
     */
    @Query("SELECT * FROM AddressBookRecord WHERE uid  = :userId")
    fun getByIdAsFlowable(userId: String): Flowable<AddressBookRecord>

    /**
     * Room's Single signals an error instead of emitting when no row matches.
     */
    @Query("SELECT * FROM AddressBookRecord WHERE uid  = :userId")
    fun getByIdAsSingle(userId: String): Single<AddressBookRecord>
}
