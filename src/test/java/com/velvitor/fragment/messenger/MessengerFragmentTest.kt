/*
 * Exercises the messenger screen end to end through a Remote object, which gives access to the
 * app, the host and a database tree that tests read and write by path. install runs remote.start
 * with the wallet and WALLET mode, stores the user's id in me and opens the messenger tab. Peer
 * plays another device: it registers a nick under users, answers key exchange requests with its
 * own DH key pair and writes chat messages. The helpers must run in order: addContact sends the
 * key request, secureContact waits for the peer's answer to make the record secure, and openChat
 * opens the first contact row.
 */
package com.velvitor.fragment.messenger

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.example.security.crypto.DH
import com.google.firebase.database.ServerValue
import com.lanravex.core.coins.LanravexMain
import com.lanravex.core.wallet.Wallet
import com.talmeria.messenger.ChatContext
import com.talmeria.messenger.ChatFragmentManager
import com.talmeria.messenger.IMessengerFirebaseTransportService
import com.talmeria.messenger.Remote
import com.talmeria.messenger.room.database.DatabaseHolder
import com.talmeria.messenger.room.entity.AddressBookRecord
import com.talmeria.messenger.service.MfcChatTransportService
import com.velvitor.Mode
import com.velvitor.MyCircleImage
import com.velvitor.R
import com.velvitor.fragment.messenger.dialog.AmountDialog
import com.velvitor.fragment.messenger.dialog.ContactDialog
import com.velvitor.fragment.messenger.dialog.OperationRequestDialog
import com.velvitor.fragment.settings.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class MessengerFragmentTest {
    /**
     * JUnit makes a new test class instance for each test, so each test gets its own Remote and
     * wallet.
     */
    private val remote = Remote()
    private val wallet = Wallet.create(LanravexMain.get())
    /**
     * Assigned in install; the Peer methods and the assertions read it, so it must not be used
     * before setUp runs.
     */
    private lateinit var me: String

    /** Another user's device, played through the database stand-in with the project's DH. */
    inner class Peer(val nick: String) {
        /**
         * Each peer gets its own new wallet, and the receive address of its first account serves
         * as its user id.
         */
        val id = Wallet.create(LanravexMain.get()).allAccounts[0].receiveAddress.toString()
        lateinit var chatId: String

        init {
            // The nick is written at construction, so a search by nick made any time afterwards
            // can find this peer.
            remote.ref("users/$id").setValue(mapOf("nick" to nick))
        }

        fun answer() {
            // This node exists only after the app has sent its request; addContact waits for its
            // STATUS, so answer must come after addContact.
            val node = "users/$id/requests/$me/KEY_EXCHANGE"
            val data = remote.read(node).child("DATA").getValue(String::class.java)
            val keys = DH.getKeyPair()
            // chatId is the SHA-256 of the shared secret made from the peer's private key and the
            // user's public key decoded from DATA; the tests check that the app stores the same
            // value as chatUid.
            chatId = DH.getSha256(DH.getSharedSecret(keys.private, DH.getPublicKey(Base64.decode(data, Base64.DEFAULT))))
            // Overwriting the request with STATUS RESPONSE, the peer's id and its Base64 public
            // key completes the exchange from the peer's side.
            remote.ref(node).setValue(mapOf("STATUS" to "RESPONSE", "UID" to id,
                    "DATA" to Base64.encodeToString(keys.public.encoded, Base64.DEFAULT)))
        }

        /**
         * Requires chatId from answer; push adds a child under a generated key, and
         * ServerValue.TIMESTAMP asks the database to fill in the time.
         */
        fun say(text: String) = remote.ref("chats/$chatId/messages").push()
                .setValue(mapOf("user" to id, "time" to ServerValue.TIMESTAMP, "message" to text))
    }

    @Before
    fun setUp() = install(wallet)

    /**
     * keep runs inside the start block before the wallet is set, which lets the backup test put
     * data in place before the app sees the wallet.
     */
    private fun install(wallet: Wallet, keep: () -> Unit = {}) {
        remote.start {
            keep()
            remote.app.setWallet(wallet)
            remote.app.mode = Mode.WALLET
        }
        me = ChatContext.getUsername(remote.app)
        remote.item(R.id.menu_item_messenger).performClick()
        remote.until("messenger") { messenger() != null }
    }

    private fun messenger() = remote.find(MessengerFragment::class.java)

    /**
     * The DAO call runs on another thread because Room refuses database work on the main thread;
     * get() blocks until the read returns, and a deleted contact reads as null.
     */
    private fun record(uid: String): AddressBookRecord? =
            Executors.newSingleThreadExecutor().submit<AddressBookRecord?> { DatabaseHolder.database.addressBookRecordDao.read(uid) }.get()

    private fun rows() = remote.rows(messenger()!!.view!!.findViewById<RecyclerView>(R.id.messenger_contacts))

    private fun dialog(): View {
        messenger()!!.view!!.findViewById<View>(R.id.messenger_add).performClick()
        // The pump lets the dialog's fragment transaction run before find looks it up.
        remote.host.pump()
        return remote.find(ContactDialog::class.java)!!.view!!
    }

    private fun addContact(peer: Peer) {
        val dialog = dialog()
        dialog.findViewById<EditText>(R.id.contact_name).setText(peer.nick)
        dialog.findViewById<Button>(R.id.btn_save).performClick()
        // The first save searches by nick and fills contact_wallet with the peer's id; the second
        // save stores the contact and sends the key request whose STATUS is awaited below.
        remote.until("nick found") { dialog.findViewById<EditText>(R.id.contact_wallet).text.toString() == peer.id }
        dialog.findViewById<Button>(R.id.btn_save).performClick()
        remote.until("key request") { remote.read("users/${peer.id}/requests/$me/KEY_EXCHANGE").hasChild("STATUS") }
    }

    private fun secureContact(peer: Peer) {
        addContact(peer)
        peer.answer()
        // Comparing with true also covers a record that has not been written yet.
        remote.until("secure contact") { record(peer.id)?.isSecure == true }
    }

    private fun openChat() {
        // Only the first row is opened, so callers must have exactly the wanted contact listed.
        remote.until("contact row") { rows().isNotEmpty() }
        rows()[0].performClick()
        remote.until("chat") { remote.chat?.chatManager != null }
    }

    private fun send(text: String) {
        remote.chat!!.view!!.findViewById<EditText>(R.id.messageArea).setText(text)
        remote.chat!!.view!!.findViewById<ImageButton>(R.id.send_button).performClick()
    }

    /**
     * android.R.id.message is the message text view of an AlertDialog; this gives null when there
     * is no dialog or no such view.
     */
    private fun alertMessage() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun contactFoundByNicknameBecomesSecureWithTheSameChatIdOnceThePeerAnswers() {
        val bob = Peer("bob")
        addContact(bob)
        val request = remote.read("users/${bob.id}/requests/$me/KEY_EXCHANGE")
        // Until the peer answers, the request stays NEW and the record is stored but not secure.
        assertEquals("NEW", request.child("STATUS").getValue(String::class.java))
        assertEquals(me, request.child("UID").getValue(String::class.java))
        assertEquals("bob", record(bob.id)!!.nick)
        assertFalse(record(bob.id)!!.isSecure)
        remote.until("listed") { rows().map { it.findViewById<TextView>(R.id.contact_nick).text.toString() } == listOf("bob") }

        bob.answer()
        remote.until("secure") { record(bob.id)?.isSecure == true }
        assertEquals(bob.chatId, record(bob.id)!!.chatUid)
    }

    @Test
    fun contactSearchRefusesEmptyAndUnknownNicknames() {
        val dialog = dialog()
        dialog.findViewById<Button>(R.id.btn_save).performClick()
        // The empty nick is refused at once with a toast, so no wait is needed here.
        assertEquals("Никнейм не задан", ShadowToast.getTextOfLatestToast())

        dialog.findViewById<EditText>(R.id.contact_name).setText("nobody")
        dialog.findViewById<Button>(R.id.btn_save).performClick()
        remote.until("not found") { alertMessage() == "Контакт не найден" }
        // An unknown nick leaves the wallet field empty.
        assertEquals("", dialog.findViewById<EditText>(R.id.contact_wallet).text.toString())

        // the dialog is closed before the single result arrives
        Peer("bob")
        // The search is started and the dialog cancelled at once, and executePendingTransactions
        // removes its fragment before the pump; with no assertion, the test passes when the late
        // result causes no exception.
        val contact = remote.find(ContactDialog::class.java)!!
        dialog.findViewById<EditText>(R.id.contact_name).setText("bob")
        dialog.findViewById<Button>(R.id.btn_save).performClick()
        dialog.findViewById<Button>(R.id.btn_cancel).performClick()
        contact.fragmentManager!!.executePendingTransactions()
        remote.host.pump()
    }

    @Test
    fun deletingAContactRemovesItsRecord() {
        val bob = Peer("bob")
        addContact(bob)
        remote.until("listed") { rows().isNotEmpty() }
        // A long click opens the contact dialog with its delete button; the alert that follows is
        // confirmed with its positive button.
        rows()[0].performLongClick()
        remote.host.pump()
        remote.find(ContactDialog::class.java)!!.view!!.findViewById<Button>(R.id.btn_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Both the database record and the list row have to go.
        remote.until("deleted") { record(bob.id) == null && rows().isEmpty() }
    }

    @Test
    fun typedMessagesAppearInOrderAndReachTheChatNode() {
        val bob = Peer("bob")
        secureContact(bob)
        openChat()
        remote.until("titled") { remote.activity.title.toString() == "@bob" }
        send("one")
        // Waiting for the first message before sending the second makes the expected order
        // deterministic.
        remote.until("first") { remote.messages().size == 1 }
        send("two")
        // messages() marks sent entries with OUT: and received ones with IN:.
        remote.until("both") { remote.messages() == listOf("OUT:one", "OUT:two") }

        // Push keys sort by creation time, so the children come back in send order.
        val stored = remote.read("chats/${bob.chatId}/messages").children.toList()
        assertEquals(listOf("one", "two"), stored.map { it.child("message").getValue(String::class.java) })
        assertEquals(listOf(me, me), stored.map { it.child("user").getValue(String::class.java) })
    }

    @Test
    fun keyboardShownAfterLeavingTheChatKeepsTheApp() {
        secureContact(Peer("bob"))
        openChat()
        remote.activity.onBackPressed()
        remote.until("chat closed") { remote.chat == null }
        // the keyboard takes the lower part of the window
        val decor = remote.activity.window.decorView
        // The test has no assertion: it passes when the global layout after the chat has closed
        // throws nothing.
        decor.layout(0, 0, decor.width, decor.height + 1000)
        decor.viewTreeObserver.dispatchOnGlobalLayout()
    }

    @Test
    fun avatarWithOneColorOrMadeInCodeIsLaidOutAndDrawn() {
        // One avatar gets a single color through an attribute set, and the other is built with no
        // attributes; each passes if layout and drawing at 36 by 36 throw nothing.
        val oneColor = Robolectric.buildAttributeSet().addAttribute(R.attr.color1, "#2EA35B").build()
        for (avatar in listOf(MyCircleImage(remote.activity, oneColor), MyCircleImage(remote.activity))) {
            avatar.layout(0, 0, 36, 36)
            avatar.draw(Canvas(Bitmap.createBitmap(36, 36, Bitmap.Config.ARGB_8888)))
        }
    }

    @Test
    fun walletOperationsSendAnAddressRequestAndOpenAPaymentToTheContact() {
        val bob = Peer("bob")
        secureContact(bob)
        openChat()
        val account = remote.app.allAccounts[0]
        // The account is marked as last used, so the address request carries its receive address,
        // which is checked below.
        remote.app.configuration.touchLastAccountId(account.id)
        val address = account.receiveAddress.toString()
        val clip = remote.chat!!.view!!.findViewById<ImageButton>(R.id.clip_button)
        assertEquals(View.VISIBLE, clip.visibility)

        clip.performClick()
        remote.host.pump()
        remote.find(OperationRequestDialog::class.java)!!.view!!.findViewById<Button>(R.id.btnAddress).performClick()
        remote.host.pump()
        val amount = remote.find(AmountDialog::class.java)!!.view!!
        amount.findViewById<EditText>(R.id.amount_value).setText("5")
        amount.findViewById<Button>(R.id.amount_ok).performClick()
        // The request goes out as a chat message of the form lanravex:<address>?amount=<value>, so
        // an amount of 5 gives ?amount=5.
        remote.until("address request") { remote.messages() == listOf("OUT:lanravex:$address?amount=5") }

        clip.performClick()
        remote.host.pump()
        remote.find(OperationRequestDialog::class.java)!!.view!!.findViewById<Button>(R.id.btnCoin).performClick()
        // Paying the contact starts an ACTION_VIEW activity, which is read from the shadow app's
        // started activities; it targets the peer's id with amount 0.
        val pay = shadowOf(remote.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pay.action)
        assertEquals("lanravex:${bob.id}?amount=0", pay.dataString)
    }

    @Test
    fun peerMessageShowsInTheOpenChat() {
        val bob = Peer("bob")
        secureContact(bob)
        openChat()
        bob.say("hi")
        remote.until("incoming") { remote.messages() == listOf("IN:hi") }
        // the chat's history, asked for again as on opening, brings the message once more
        ReflectionHelpers.getField<IMessengerFirebaseTransportService>(remote.chat!!.chatManager, "firebaseRequestService")
                .requestChatRecords("chats", bob.chatId)
        remote.host.pump()
        // Asking for the history again leaves one entry, so the repeated record is not shown
        // twice.
        assertEquals(listOf("IN:hi"), remote.messages())
        // a manager asked for its icon text before its contact's record is read has none yet
        val manager = ChatFragmentManager.INSTANCE(remote.chat!!, remote.activity, bob.chatId, me, bob.id)
        assertNull(manager.userIconText)
        remote.until("icon text") { manager.userIconText == "B" }
        // The test destroys this extra manager itself.
        manager.onDestroy()
    }

    @Test
    fun peerMessageToAClosedChatIsNotifiedAndItsTapOpensTheChat() {
        val bob = Peer("bob")
        secureContact(bob)
        bob.say("hello")
        val notifications = shadowOf(remote.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // A single message gives a single notification, titled with the contact's nick.
        remote.until("notification") { notifications.allNotifications.size == 1 }
        assertEquals("bob", shadowOf(notifications.allNotifications[0]).contentTitle)
        remote.until("badge") { remote.badge() == "1" }
        assertEquals("1", rows()[0].findViewById<TextView>(R.id.contact_unread).text.toString())

        // Sending the notification's PendingIntent opens the chat whose channel argument is the
        // peer's id, and opening it clears the badge to an empty string.
        notifications.allNotifications[0].contentIntent.send()
        remote.until("chat opened") { remote.chat?.arguments?.getString("channel") == bob.id && remote.messages() == listOf("IN:hello") }
        remote.until("badge cleared") { remote.badge() == "" }
    }

    @Test
    fun tapOnTheOlderOfTwoChatsNotificationsOpensItsOwnChat() {
        val bob = Peer("bob")
        val carol = Peer("carol")
        secureContact(bob)
        secureContact(carol)
        val notifications = shadowOf(remote.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        bob.say("hello")
        remote.until("bob's notification") { notifications.allNotifications.size == 1 }
        carol.say("hi")
        remote.until("carol's notification") { notifications.allNotifications.size == 2 }

        // Bob's notification is picked by its title after carol's was posted, to check that it
        // still opens bob's own chat.
        notifications.allNotifications.first { shadowOf(it).contentTitle == "bob" }.contentIntent.send()
        remote.until("bob's chat opened") { remote.chat?.arguments?.getString("channel") == bob.id }
    }

    @Test
    fun aServiceStartedAgainAfterDestroyTakesOverAnswersAndChats() {
        val bob = Peer("bob")
        val carol = Peer("carol")
        secureContact(bob)
        // Carol is only added, so her request is still unanswered when the service restarts.
        addContact(carol)
        // The host keeps running services in a private map named services; removing the service
        // and calling its onDestroy ends it, and startService with walletId me starts a new one.
        val services = ReflectionHelpers.getField<MutableMap<Class<*>, Service>>(remote.host, "services")
        services.remove(MfcChatTransportService::class.java)!!.onDestroy()
        remote.app.startService(Intent(remote.app, MfcChatTransportService::class.java).putExtra("walletId", me))

        carol.answer()
        remote.until("secure after restart") { record(carol.id)?.isSecure == true }
        bob.say("hello")
        remote.until("badge") { remote.badge() == "1" }
        remote.host.pump()
        // The extra pump checks that the badge stays at 1 rather than rising after further work
        // runs.
        assertEquals("1", remote.badge())
    }

    @Test
    fun profileRefusesANicknameTakenByAnotherUser() {
        // The nick is written under another user's node, so it is taken by someone other than me.
        remote.ref("users/someone/nick").setValue("taken")
        messenger()!!.view!!.findViewById<View>(R.id.messenger_profile).performClick()
        remote.until("profile") { remote.find(SettingsFragment::class.java)?.view != null }
        val profile = remote.find(SettingsFragment::class.java)!!.view!!
        assertEquals(me, profile.findViewById<TextView>(R.id.user_id).text.toString())

        profile.findViewById<EditText>(R.id.profile_nick).setText("taken")
        profile.findViewById<Button>(R.id.profile_save).performClick()
        remote.until("refused") { ShadowToast.getTextOfLatestToast() == "Никнейм занят" }
        // The refused nick must not be stored under the user's node; a free nick is then saved.
        assertNotEquals("taken", remote.read("users/$me/nick").getValue(String::class.java))

        profile.findViewById<EditText>(R.id.profile_nick).setText("free")
        profile.findViewById<Button>(R.id.profile_save).performClick()
        remote.until("saved") { ShadowToast.getTextOfLatestToast() == "Никнейм сохранен" }
        assertEquals("free", remote.read("users/$me/nick").getValue(String::class.java))
    }

    @Test
    fun contactChangeWritesAnEncryptedBackupThatAFreshInstallRestores() {
        val bob = Peer("bob")
        addContact(bob)
        // The backup is keyed by the SHA-256 of the wallet's master public key, so any copy of the
        // same wallet finds the same node.
        val backupId = DH.getSha256(wallet.masterKey.pubKey)
        remote.until("backup") { remote.read("backup/$backupId/data").childrenCount == 1L }
        val backup = remote.read("backup/$backupId").value
        // The stored value, as text, must not contain the nick.
        assertFalse(backup.toString().contains("bob"))

        // install runs again with a copy of the wallet made by serialize and deserialize, and keep
        // puts the saved backup back in place before the wallet is set.
        install(Wallet.deserialize(wallet.serialize())) { remote.ref("backup/$backupId").setValue(backup) }
        // The contact counts as restored once a record for bob's id carries the nick bob again.
        remote.until("restored") { record(bob.id)?.nick == "bob" }
    }
}
