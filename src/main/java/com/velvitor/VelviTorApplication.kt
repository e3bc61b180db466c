/*
 * Keeps the current Mode in default shared preferences and restores it at startup. It also
 * initializes the chat database and chat context, and opens ApplicationActivity on a chat when a
 * notification asks for it. Every mode change is saved by name and announced through
 * NavigationState as UPDATE_MODE.
 */
package com.velvitor

import android.content.Intent
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.velvitor.navigation.NavigationState
import com.talmeria.messenger.shared.MessengerState
import com.talmeria.messenger.ChatContext
import com.talmeria.messenger.room.database.DatabaseHolder
import com.lanravex.wallet.WalletApplication

class VelviTorApplication : WalletApplication() {

    private lateinit var prefs: SharedPreferences

    private val navigationState = NavigationState

    /**
     * The initial INIT is replaced in onCreate. prefs must be set before any assignment, because
     * the setter writes to it.
     */
    var mode: Mode = Mode.INIT
        set(value) {
            field = value
            prefs.edit().putString(APPLICATION_MODE, value.name).apply()
            navigationState.putState(NavigationState.State.UPDATE_MODE)
        }

    override fun onCreate() {
        super.onCreate()
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The restore goes through the setter, so startup also rewrites the stored name and posts
        // UPDATE_MODE.
        mode = Mode.valueOf(prefs.getString(APPLICATION_MODE, Mode.INIT.name))
        DatabaseHolder.initialize(this)
        ChatContext.init(this)

        MessengerState.subject.subscribe { action ->
            when(action) {
                MessengerState.State.OPEN_NOTIFY_CHAT -> {
                    // NEW_TASK is needed to start an activity from the application context, and
                    // the "channel" extra makes ApplicationActivity open that chat.
                    startActivity(Intent(baseContext, ApplicationActivity::class.java).also { intent ->
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        intent.putExtra("channel", MessengerState.channel)
                    })
                }
                else -> {}
            }
        }
    }

    companion object {
        const val APPLICATION_MODE = "app_mode"
    }
}
