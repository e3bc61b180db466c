/*
 * Room access to MessageChannel rows: a live list stream and a single-row insert.
 */
package com.velvitor.messenger.room

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query

import io.reactivex.Flowable

@Dao
interface MessageChannelDao {
    @Query("SELECT * FROM MessageChannel")
    fun getAll(): Flowable<List<MessageChannel>>

    /**
     * With the default conflict strategy, inserting an existing userId throws.
     */
    @Insert
    fun insert(messageChannel: MessageChannel)
}
