/*
 * Posts notifications on named channels and keeps a per-channel count of them in a LiveData map
 * that observers such as a badge can watch. On Android O and later, sendNotify creates a missing
 * channel through initChannel before building the notification, and clearAllChannelNotify deletes
 * the channel, so the next send recreates it. Each notification opens NotifyService with its
 * channel id, and the map entry for that channel goes up by one on each send and back to 0 on
 * clear.
 */
package com.talmeria.messenger.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.arch.lifecycle.MutableLiveData
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.app.NotificationCompat
import com.talmeria.messenger.R

object NotificationHelper {
    enum class Channel {
        SUPPORT_CHANNEL,
        MESSENGER_CHANNEL,
        WALLET_CHANNEL,
        PAYMENT_CHANNEL
    }

    val messageCount: MutableLiveData<MutableMap<String, Int>> by lazy {
        val data = MutableLiveData<MutableMap<String, Int>>()
        // Starts empty so that counting begins with the first notification.
        if (Looper.myLooper() == Looper.getMainLooper()) data.value = mutableMapOf() else data.postValue(mutableMapOf())
        data
    }

    /**
     * The id is used both as the notification id and as the PendingIntent request code, so calling
     * again with the same id replaces the earlier notification instead of adding one.
     */
    fun sendNotify(context: Context, channelId: String, title: String, description: String, id: Int) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The title passed with the first notification on a channel becomes that channel's visible
        // name; later titles do not rename it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelId) == null) {
            initChannel(context, channelId, title)
        }

        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.icon)
            .setContentTitle(title)
            .setContentText(description)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()

        val intent = Intent(context, NotifyService::class.java)
            .apply {
                putExtra("channel", channelId)
            }
        // The notification id is the request code, so each notification keeps its own
        // PendingIntent and a tap sends the channel it was shown for.
        notification.contentIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationManager.notify(id, notification)

        // Counting happens only after messageCount holds a map; while its value is null, nothing
        // is counted. Observers (the badge) get the map on the main thread.
        messageCount.value?.let { counts ->
            val count = counts[channelId] ?: 0
            // In-place update. For example, {"MESSENGER_CHANNEL": 2} becomes 3 after this send,
            // and a channel not yet in the map starts from 0 and becomes 1.
            counts[channelId] = count + 1

            // LiveData.setValue must run on the main thread, and this method may be called from
            // another thread, so the update is posted there.
            Handler(Looper.getMainLooper()).post {
                messageCount.value = counts
            }
        }
    }

    /**
     * On O and later, deleting the channel also removes its shown notifications. Below O,
     * cancelAll removes every notification this app shows, not just the ones on this channel.
     */
    fun clearAllChannelNotify(context: Context, channelId: String) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.deleteNotificationChannel(channelId)
        } else {
            notificationManager.cancelAll()
        }

        messageCount.value?.let { counts ->
            counts[channelId] = 0
            // Uses setValue directly, so this method must be called on the main thread.
            messageCount.value = counts
        }
    }

    /**
     * The channel gets IMPORTANCE_DEFAULT, and its description repeats its name. Below O, nothing
     * is created.
     */
    private fun initChannel(context: Context, channelId: String, channelName: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel(channelId, channelName, importance)
            notificationChannel.description = channelName
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

}
