/*
 * Bound service that carries support messages over the Firebase Realtime Database under the
 * "support" node. On creation it fetches the public key, turns it into a user id with
 * DH.getSha256, and has SupportMessageController follow that user's metadata and messages. It also
 * copies the ".info/connected" state into FirebaseConnectionState. Bound clients send or delete
 * messages through the binder, and both operations write under support/messages/<user>. onDestroy
 * disposes the subscriptions and removes the connection listener.
 */
package com.talmeria.messenger.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.widget.Toast
import com.example.security.crypto.DH
import com.example.security.service.PKIService
import com.example.security.service.receiver.PublicKeyReceiver
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.MutableData
import com.google.firebase.database.ServerValue
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import com.talmeria.transport.FirebaseHelper
import com.talmeria.messenger.ISupportFirebaseTransportService
import com.talmeria.messenger.SupportMessageController
import com.talmeria.messenger.shared.FirebaseConnectionState
import io.dratato.rx.rxfirebase.RxFirebaseDatabase
import io.reactivex.disposables.CompositeDisposable

/**
 * Фоновый сервис, который организует передачу
 * сообщений поддержки через фаербейс
 */
class SupportTransportService : Service() {

    /**
     * Holds the metadata subscription so that onDestroy can dispose it.
     */
    private val container = CompositeDisposable()
    private lateinit var support: DatabaseReference
    private lateinit var connectedListener: ValueEventListener

    /**
     * The AIDL stub only forwards each call to the private method of the same name.
     */
    private val BINDER = object : ISupportFirebaseTransportService.Stub() {
        override fun deleteMessages(userId: String, messageKeys: List<String>) {
            this@SupportTransportService.deleteMessages(userId, messageKeys)
        }
        override fun sendMessage(user: String, message: String) {
            this@SupportTransportService.sendMessage(user, message)
        }
    }

    override fun onBind(intent: Intent): IBinder? = BINDER

    override fun onCreate() {
        support = FirebaseHelper.getDatabase(this).child("support")
        // The user id is known only after the key arrives asynchronously. If onError is called
        // instead, no metadata subscription is made.
        PKIService.getPublicKey(applicationContext, object : PublicKeyReceiver.Callback {
            override fun onSuccess(publicKey: String) {
                val userId = DH.getSha256(publicKey.toByteArray())
                container.add(SupportMessageController.metadataSubscribe(
                    RxFirebaseDatabase.getInstance(support).child("metadata").child(userId).onValueEvent(),
                    support.child("messages").child(userId),
                    applicationContext
                ))
            }

            override fun onError(error: String) {}
        })
        // ".info/connected" is Firebase's special path that reports whether the client is
        // connected. The listener is kept so that onDestroy can remove it.
        connectedListener = FirebaseHelper.getDatabase(this).child(".info/connected")
            .addValueEventListener(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    FirebaseConnectionState.error.value = error.message
                }
                override fun onDataChange(snapshot: DataSnapshot) {
                    // The value can be null if the snapshot holds no Boolean.
                    FirebaseConnectionState.connection.value = snapshot.getValue(Boolean::class.java)
                }
            })
    }

    override fun onDestroy() {
        container.clear()
        FirebaseHelper.getDatabase(this).child(".info/connected").removeEventListener(connectedListener)
        super.onDestroy()
    }

    /**
     * All the listed children are removed in one atomic transaction. Firebase may run
     * doTransaction again if the data changed in the meantime. Keys that do not exist have no
     * effect, and the result is not checked.
     */
    private fun deleteMessages(userId: String, messageKeys: List<String>) {
        support.child("messages").child(userId).runTransaction(object : Transaction.Handler {
            override fun doTransaction(mutableData: MutableData): Transaction.Result {
                messageKeys.forEach { mutableData.child(it).value = null }
                return Transaction.success(mutableData)
            }

            override fun onComplete(databaseError: DatabaseError?, committed: Boolean, dataSnapshot: DataSnapshot?) {}
        })
    }

    private fun sendMessage(user: String, message: String) {
        val data = hashMapOf("user" to user, "time" to ServerValue.TIMESTAMP, "message" to message)
        // push() adds a new child under a unique, time-ordered key. The server replaces
        // ServerValue.TIMESTAMP with its own time when it writes.
        support.child("messages").child(user).push()
            .setValue(data)
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(ex: Exception) {
                    // A failed write is shown to the user as a long toast with the exception
                    // message.
                    Toast.makeText(
                        this@SupportTransportService,
                        ex.message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }
}
