package com.talmeria.messenger

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.lanravex.wallet.WalletApplication

/**
 * Process-wide messenger identity: the user id (the wallet's address, the key under users/), the
 * locally stored nickname and the chat that is on screen now.
 */
object ChatContext {
    private const val USERNAME = "messenger_username"
    private const val NICKNAME = "messenger_nickname"

    private lateinit var prefs: SharedPreferences

    /**
     * Set while a chat is between resume and stop; notifications for it are not posted.
     */
    @Volatile
    var currentChannel: String? = null

    fun init(context: Context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
    }

    /**
     * The first receive address of the wallet, kept once known so that later addresses of the
     * same wallet don't change it; "unknown" while there is no wallet.
     */
    fun getUsername(context: Context): String {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        preferences.getString(USERNAME, null)?.let { return it }
        val app = context.applicationContext as? WalletApplication ?: return "unknown"
        val address = app.wallet?.allAccounts?.firstOrNull()?.receiveAddress?.toString() ?: return "unknown"
        preferences.edit().putString(USERNAME, address).apply()
        return address
    }

    fun getNickname(): String? = prefs.getString(NICKNAME, "anonymous")

    fun setNickname(nick: String) {
        prefs.edit().putString(NICKNAME, nick).apply()
    }
}
