package com.talmeria.messenger.shared

import android.arch.lifecycle.MutableLiveData

/**
 * Mirrors the database's ".info/connected" flag and its last error.
 */
object FirebaseConnectionState {
    val connection = MutableLiveData<Boolean>()
    val error = MutableLiveData<String>()
}
