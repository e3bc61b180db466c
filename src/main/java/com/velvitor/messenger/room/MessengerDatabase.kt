/*
 * Room database with only the MessageChannel table at schema version 1, exposing its DAO.
 */
package com.velvitor.messenger.room

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase

@Database(entities = arrayOf(MessageChannel::class), version = 1, exportSchema = false)
abstract class MessengerDatabase : RoomDatabase(){
    abstract fun messageChannelsDao() : MessageChannelDao
}
