/*
 * Feeds the support chat from the database. subscribeMessages keeps one child listener per chat
 * key, stored with its query so unsubscribeMessages can detach it, and pushes each added message
 * into the shared messages LiveData. metadataSubscribe works apart from that: it turns Channel
 * snapshots from a given stream into the support read time and notifies about new support replies.
 * The disposable it returns undoes both.
 */
package com.talmeria.messenger

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.content.Context
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import com.talmeria.messenger.notification.NotificationHelper
import com.talmeria.messenger.shared.FirebaseConnectionState
import com.talmeria.transport.FirebaseHelper
import com.velvitor.support.entity.Channel
import com.velvitor.support.entity.Message
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables

/**
 * Support chat model: the messages of support/messages/<key> one by one in time order, and the
 * support side's read time from support/metadata/<key>.
 */
object SupportMessageController {
    const val SUPPORT = "support"

    val messages = MutableLiveData<Message?>()

    private val supportTime = MutableLiveData<Long>()

    /**
     * Time up to which the support side has read the user's messages.
     */
    val lastSupportMessageTime: LiveData<Long> = supportTime

    /**
     * Maps a chat key to the query and listener attached for it, the pair needed to detach later.
     */
    private val subscriptions = HashMap<String, Pair<Query, ChildEventListener>>()

    fun subscribeMessages(chatKey: String, userId: String, context: Context) {
        // Detaching first keeps a repeat call for the same key from leaving two listeners that
        // would deliver every message twice.
        unsubscribeMessages(chatKey)
        val query = FirebaseHelper.getDatabase(context).child(SUPPORT).child("messages").child(chatKey).orderByChild("time")
        val listener = object : ChildListener() {
            override fun onChildAdded(snapshot: DataSnapshot, previous: String?) {
                // Existing children arrive first, in time order, then new ones. Each replaces the
                // LiveData value, so an observer that is not active sees only the latest. fbKey
                // records the database key of the message.
                messages.value = snapshot.getValue(Message::class.java)?.apply { fbKey = snapshot.key }
            }
        }
        query.addChildEventListener(listener)
        subscriptions[chatKey] = Pair(query, listener)
    }

    fun unsubscribeMessages(chatKey: String) {
        subscriptions.remove(chatKey)?.let { it.first.removeEventListener(it.second) }
    }

    /**
     * Follows the metadata for the read marks, and posts a notification for each message the
     * support side writes after this call while the support chat is not on screen.
     */
    fun metadataSubscribe(source: Observable<DataSnapshot>, messages: DatabaseReference, context: Context): Disposable {
        // Cut-off for notifications, because onChildAdded also replays stored messages: with since
        // = 1000, a stored reply at 900 is skipped and one at 1500 notifies.
        val since = System.currentTimeMillis()
        val listener = object : ChildListener() {
            override fun onChildAdded(snapshot: DataSnapshot, previous: String?) {
                val message = snapshot.getValue(Message::class.java) ?: return
                if (message.user == SUPPORT && message.time >= since && ChatContext.currentChannel != SUPPORT) {
                    NotificationHelper.sendNotify(context, SUPPORT, "Поддержка", message.message, message.time.hashCode())
                }
            }
        }
        messages.addChildEventListener(listener)
        // Disposing removes the stream subscription and the child listener together; a stream
        // error is written to FirebaseConnectionState.error.
        return CompositeDisposable(
            source.observeOn(AndroidSchedulers.mainThread()).subscribe({ snapshot ->
                snapshot.getValue(Channel::class.java)?.let { supportTime.value = it.lastSupportMessageTime }
            }, { FirebaseConnectionState.error.value = it.message }),
            Disposables.fromAction { messages.removeEventListener(listener) })
    }

    /**
     * Empty callbacks, onCancelled included, so each listener above overrides only onChildAdded.
     */
    private abstract class ChildListener : ChildEventListener {
        override fun onChildChanged(snapshot: DataSnapshot, previous: String?) {}
        override fun onChildRemoved(snapshot: DataSnapshot) {}
        override fun onChildMoved(snapshot: DataSnapshot, previous: String?) {}
        override fun onCancelled(error: DatabaseError) {}
    }
}
