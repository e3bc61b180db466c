package com.talmeria.messenger

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import com.example.security.crypto.DH
import com.example.security.service.PKIService
import com.example.security.service.receiver.PublicKeyReceiver
import com.google.firebase.database.ServerValue
import com.talmeria.messenger.service.SupportTransportService
import com.velvitor.R
import com.velvitor.fragment.messenger.MessengerFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportChatTest {
    private val remote = Remote()
    private lateinit var userKey: String

    @Before
    fun setUp() {
        remote.start()
        var key: String? = null
        PKIService.getPublicKey(remote.app, object : PublicKeyReceiver.Callback {
            override fun onSuccess(publicKey: String) { key = DH.getSha256(publicKey.toByteArray()) }
            override fun onError(error: String) {}
        })
        // The callback arrives asynchronously, so until() pumps the host until the hash is set.
        remote.until("public key") { key != null }
        userKey = key!!
    }

    private fun openSupport() {
        remote.item(R.id.menu_item_messenger).performClick()
        // Both the title and a ready chatManager are awaited, since sending before that has
        // nothing to send through.
        remote.until("support chat") { remote.activity.title == "@Поддержка" && remote.chat?.chatManager != null }
    }

    private fun send(text: String) {
        remote.chat!!.view!!.findViewById<EditText>(R.id.messageArea).setText(text)
        remote.chat!!.view!!.findViewById<ImageButton>(R.id.send_button).performClick()
    }

    /**
     * Writes as the support side: user "support", a server timestamp and the text, under a pushed
     * key.
     */
    private fun supportWrites(text: String) = remote.ref("support/messages/$userKey").push()
            .setValue(mapOf("user" to "support", "time" to ServerValue.TIMESTAMP, "message" to text))

    @Test
    fun messengerTabOpensSupportChatAndTypedMessageGoesToTheUsersNode() {
        openSupport()
        send("Здравствуйте")
        remote.until("outgoing message") { remote.messages() == listOf("OUT:Здравствуйте") }

        // The node holds exactly one child, whose user field is the user's own key.
        val stored = remote.read("support/messages/$userKey").children.toList()
        assertEquals(1, stored.size)
        assertEquals("Здравствуйте", stored[0].child("message").getValue(String::class.java))
        assertEquals(userKey, stored[0].child("user").getValue(String::class.java))
    }

    @Test
    fun chatLeftForAProfileStillLoadingWorksOnReturn() {
        openSupport()
        val messenger = remote.find(MessengerFragment::class.java)!!
        // The profile is opened and closed again before it can finish loading, then the chat must
        // still show the send button, send, and list the reply after the own message.
        messenger.view!!.findViewById<View>(R.id.messenger_profile).performClick()
        messenger.childFragmentManager.executePendingTransactions()
        remote.activity.onBackPressed()
        messenger.childFragmentManager.executePendingTransactions()
        remote.host.pump()

        remote.chat!!.view!!.findViewById<EditText>(R.id.messageArea).setText("Снова")
        assertEquals(View.VISIBLE, remote.chat!!.view!!.findViewById<ImageButton>(R.id.send_button).visibility)
        remote.chat!!.view!!.findViewById<ImageButton>(R.id.send_button).performClick()
        remote.until("outgoing message") { remote.messages().isNotEmpty() }
        supportWrites("Ответ")
        remote.until("both messages") { remote.messages().size >= 2 }
        remote.host.pump()
        assertEquals(listOf("OUT:Снова", "IN:Ответ"), remote.messages())
    }

    @Test
    fun supportMessageIsNotifiedWhileClosedAndShownIncoming() {
        // Written before the chat is open, so it raises one notification titled for support and a
        // badge of "1".
        supportWrites("Чем помочь?")
        val notifications = shadowOf(remote.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        remote.until("notification") { notifications.allNotifications.size == 1 }
        assertEquals("Поддержка", shadowOf(notifications.allNotifications[0]).contentTitle)
        assertEquals("1", remote.badge())

        openSupport()
        remote.until("incoming message") { remote.messages() == listOf("IN:Чем помочь?") }
        // A second message while the chat is open is shown, but the notification count stays at
        // one.
        supportWrites("Ещё вопрос")
        remote.until("second message") { remote.messages().size == 2 }
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test
    fun readMarkShowsOnceSupportReadTimePassesTheMessage() {
        openSupport()
        send("Вопрос")
        remote.until("outgoing message") { remote.messages().size == 1 }
        val recycler = remote.chat!!.view!!.findViewById<RecyclerView>(R.id.messagesRecycler)
        val mark = remote.rows(recycler)[0].findViewById<ImageView>(R.id.read_mark)
        assertEquals(View.GONE, mark.visibility)

        // With T as the stored time of the message, lastSupportMessageTime T − 1 keeps the mark
        // hidden, while T shows it.
        val time = remote.read("support/messages/$userKey").children.first().child("time").getValue(Long::class.java)!!
        remote.ref("support/metadata/$userKey").setValue(mapOf("lastSupportMessageTime" to time - 1))
        remote.host.pump()
        assertEquals(View.GONE, mark.visibility)
        remote.ref("support/metadata/$userKey").setValue(mapOf("lastSupportMessageTime" to time))
        remote.until("read mark") { mark.visibility == View.VISIBLE }
    }

    @Test
    fun deleteMessagesRemovesExactlyTheGivenKeys() {
        repeat(3) { supportWrites("m$it") }
        val keys = remote.read("support/messages/$userKey").children.map { it.key!! }
        var service: ISupportFirebaseTransportService? = null
        // Binds to SupportTransportService and wraps the binder in its AIDL interface, waiting
        // until the connection callback has run.
        remote.app.bindService(Intent(remote.app, SupportTransportService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                service = ISupportFirebaseTransportService.Stub.asInterface(binder)
            }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        remote.until("bound") { service != null }

        // Deletes the first and third keys plus one that does not exist. Only the second message
        // may remain.
        service!!.deleteMessages(userKey, listOf(keys[0], keys[2], "absent"))
        remote.host.pump()
        assertEquals(listOf(keys[1]), remote.read("support/messages/$userKey").children.map { it.key })
    }
}
