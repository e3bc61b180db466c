package com.velvitor.messenger.service

import android.app.Service
import android.arch.persistence.room.Room
import android.content.Intent
import android.os.IBinder

import com.velvitor.messenger.room.MessengerDatabase

class MessengerService : Service(){

    override fun onCreate() {
        super.onCreate()

        val messengerDatabase = Room.databaseBuilder<MessengerDatabase>(applicationContext,
                MessengerDatabase::class.java, "messenger-db").fallbackToDestructiveMigration().build()

    }

    override fun onBind(intent: Intent): IBinder? {
       return null;
    }

}
