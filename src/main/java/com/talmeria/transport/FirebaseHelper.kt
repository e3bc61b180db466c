package com.talmeria.transport

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

/**
 * Access to the root of the "velvitor-prod" Firebase database, for the transport and the
 * messenger alike.
 */
class FirebaseHelper {
    companion object {
        private const val APP_NAME = "velvitor-prod"

        /**
         * The first call creates the named FirebaseApp, which FirebaseApp.getInstance("velvitor-prod")
         * then finds.
         */
        fun getDatabase(context: Context): DatabaseReference {
            synchronized(this) {
                try {
                    FirebaseApp.getInstance(APP_NAME)
                } catch (e: IllegalStateException) {
                    FirebaseApp.initializeApp(context, FirebaseOptions.Builder().setApplicationId(APP_NAME).build(), APP_NAME)
                }
            }
            return getDatabase(APP_NAME)
        }

        fun getDatabase(appName: String): DatabaseReference =
            FirebaseDatabase.getInstance(FirebaseApp.getInstance(appName)).reference
    }
}
