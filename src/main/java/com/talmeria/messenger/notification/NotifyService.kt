package com.talmeria.messenger.notification

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.talmeria.messenger.shared.MessengerState

/**
 * Started by a tapped message notification: asks the application to open the chat named by the
 * "channel" extra.
 */
class NotifyService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getStringExtra("channel")?.let {
            MessengerState.putState(MessengerState.State.OPEN_NOTIFY_CHAT, it)
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
