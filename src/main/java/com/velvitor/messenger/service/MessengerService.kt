/*
 * Background service that opens the messenger database when created and publishes the live channel
 * list through MessagerController. It returns no binder, so clients can start it but not bind to
 * it.
 */
package com.velvitor.messenger.service

import android.app.Service
import android.arch.persistence.room.Room
import android.content.Intent
import android.os.IBinder

import com.velvitor.messenger.model.MessagerController
import com.velvitor.messenger.room.MessengerDatabase

class MessengerService : Service(){

    lateinit var messengerDatabase: MessengerDatabase

    override fun onCreate() {
        super.onCreate()

        // On a schema version change without a migration, Room drops and recreates the tables,
        // losing stored channels.
        messengerDatabase = Room.databaseBuilder<MessengerDatabase>(applicationContext,
                MessengerDatabase::class.java, "messenger-db").fallbackToDestructiveMigration().build()
        // The Flowable re-emits the full list whenever the table changes; until onCreate runs,
        // reading messageChannels throws.
        MessagerController.messageChannels = messengerDatabase.messageChannelsDao().getAll().toObservable()

    }

    override fun onBind(intent: Intent): IBinder? {
       return null
    }

}
