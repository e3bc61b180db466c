/*
 * Holds the single Room database. initialize must run before get or before reading database,
 * because an uninitialized lateinit property throws on access.
 */
package com.talmeria.messenger.room.database

import android.arch.persistence.room.Room
import android.content.Context

object DatabaseHolder {
    private const val DATABASE = "velvitor"
    lateinit var database: MfcDatabase

    fun get(): MfcDatabase {
        return database
    }

    fun initialize(context: Context) {
        if (!::database.isInitialized)
            // If the schema version changes and no migration is given, Room drops and rebuilds the
            // tables, so the stored data is lost.
            database = Room.databaseBuilder(context, MfcDatabase::class.java, DATABASE)
                .fallbackToDestructiveMigration()
                .build()
    }
}
