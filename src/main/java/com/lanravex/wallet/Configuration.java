/*
 * Reads and writes a few wallet preferences: the last account id and the times of the last resume
 * and stop. Writes use apply, which updates memory at once and saves to disk in the background.
 */
package com.lanravex.wallet;

import android.content.SharedPreferences;

/**
 * The wallet's preferences.
 */
public class Configuration {
    private static final String PREFS_KEY_LAST_ACCOUNT = "wallet_last_account";
    private static final String PREFS_KEY_LAST_RESUME = "wallet_last_resume";
    private static final String PREFS_KEY_LAST_STOP = "wallet_last_stop";

    private final SharedPreferences prefs;

    public Configuration(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void touchLastAccountId(String accountId) {
        prefs.edit().putString(PREFS_KEY_LAST_ACCOUNT, accountId).apply();
    }

    public String getLastAccountId() {
        // Gives null until an account id has been stored.
        return prefs.getString(PREFS_KEY_LAST_ACCOUNT, null);
    }

    public void touchLastResume() {
        // Stores the current time in milliseconds since the epoch. touchLastStop does the same
        // under its own key.
        prefs.edit().putLong(PREFS_KEY_LAST_RESUME, System.currentTimeMillis()).apply();
    }

    public void touchLastStop() {
        prefs.edit().putLong(PREFS_KEY_LAST_STOP, System.currentTimeMillis()).apply();
    }
}
