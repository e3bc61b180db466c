/*
 * A chat screen that shows messages in a list sorted by time, sends typed text through a
 * ChatFragmentManager and starts payment-request flows from two dialogs. When the view is created
 * it fetches a public key and then builds the manager. For the "support" channel the manager gets
 * the SHA-256 of that key; for other channels it gets the SHA-256 of the stored address-book
 * secret. initUI runs after that. Incoming messages reach MessageAdapter either through
 * messageReceived or, in support chats, through SupportMessageController LiveData. The manager and
 * adapter outlive view recreation until onDestroy, while a keyboard layout listener on the
 * activity root scrolls to the newest message and is removed in onDestroyView.
 */
package com.velvitor.fragment.messenger

import android.arch.lifecycle.Observer
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.util.SortedList
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.util.SortedListAdapterCallback
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.text.util.Linkify
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.example.security.crypto.DH
import com.example.security.service.PKIService
import com.example.security.service.receiver.PublicKeyReceiver
import com.velvitor.VelviTorApplication
import com.velvitor.Mode
import com.velvitor.MyCircleImage
import com.velvitor.R
import com.velvitor.fragment.messenger.dialog.AmountDialog
import com.velvitor.fragment.messenger.dialog.OperationRequestDialog
import com.velvitor.support.entity.Message
import com.talmeria.messenger.ChatContext
import com.talmeria.messenger.ChatFragmentManager
import com.talmeria.messenger.SupportMessageController
import com.talmeria.messenger.notification.NotificationHelper
import com.talmeria.messenger.room.async.RecordReadTask
import com.talmeria.messenger.room.database.DatabaseHolder
import com.talmeria.messenger.room.entity.AddressBookRecord
import com.talmeria.messenger.room.interfaces.ICompleteListener
import com.talmeria.messenger.shared.FirebaseConnectionState
import com.lanravex.core.coins.LanravexMain
import com.lanravex.core.coins.Value
import com.lanravex.wallet.WalletApplication

import java.util.Date
import java.util.regex.Pattern

class ChatFragment : Fragment(), ChatFragmentManager.IChatFragment,
        AmountDialog.IAmountDialogListener, OperationRequestDialog.IOperationRequestDialogListener, TextWatcher {
    /**
     * Scoped to the fragment rather than its view, so the message list survives view recreation
     * until onDestroy clears it.
     */
    private val messagesAdapter: MessageAdapter = MessageAdapter()
    /**
     * Null until the key and channel secret are resolved. Before that, calls made through ?. such
     * as send do nothing.
     */
    var chatManager: ChatFragmentManager? = null
    /**
     * Holds the exact listener instance so onDestroyView can remove the one that was added.
     */
    private var keyboardListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mfc_msg_chat_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        this.view!!.findViewById<RecyclerView>(R.id.messagesRecycler).layoutManager = LinearLayoutManager(context)
        this.view!!.findViewById<RecyclerView>(R.id.messagesRecycler).adapter = messagesAdapter

        // Text is trimmed of every character at or below a space before it is sent, and the field
        // is cleared whether or not a manager exists.
        this.view!!.findViewById<ImageButton>(R.id.send_button).setOnClickListener {
            chatManager?.send(this.view!!.findViewById<EditText>(R.id.messageArea).text.toString().trim { it <= ' ' })
            this.view!!.findViewById<EditText>(R.id.messageArea).setText("")
        }

        this.view!!.findViewById<ImageButton>(R.id.clip_button).setOnClickListener {
            // OperationRequestDialog reports back through onSendAddressClick and onSendCoinClick
            // on this fragment.
            OperationRequestDialog().show(childFragmentManager, "AmountDialogFragment")
        }

        setKeyboardVisibilityListener()

        // The progress bar stays visible for any value other than true, including a null
        // connection state.
        FirebaseConnectionState.connection.observe(this,
                Observer<Boolean> { it ->
                    this.view!!.findViewById<ProgressBar>(R.id.progress_bar).visibility =
                            if (it == true) View.GONE else View.VISIBLE
                })

        // A manager that already exists is reused for a new view, so the public key is not fetched
        // again.
        if (chatManager == null) {
            PKIService.getPublicKey(context!!, object : PublicKeyReceiver.Callback {
                override fun onSuccess(publicKey: String) {
                    context?.let {
                        val uid = ChatContext.getUsername(it)
                        // A missing channel argument ends the callback without creating a manager,
                        // so initUI never runs for this view.
                        val channel = this@ChatFragment.arguments?.getString("channel")
                            ?: return

                        if ("support" == channel) {
                            // The support chat is identified by the SHA-256 of the public key's
                            // UTF-8 bytes. This branch calls initUI directly on whatever thread
                            // the callback uses.
                            val sha256 = DH.getSha256(publicKey.toByteArray(Charsets.UTF_8))
                            chatManager = ChatFragmentManager.INSTANCE(this@ChatFragment, activity, sha256, uid, channel)
                            chatManager?.subscribeSupportMessages(activity?.applicationContext
                                    ?: throw NullPointerException())
                            initUI()
                        } else {
                            RecordReadTask.run(DatabaseHolder.database.addressBookRecordDao, channel,
                                    object : ICompleteListener<AddressBookRecord> {
                                override fun onComplete(record: AddressBookRecord?) {
                                    // Without a record or a secret no manager is made, and initUI
                                    // does not run, so no text watcher is attached.
                                    if (record == null || record.secret == null)
                                        return


                                    val sha = DH.getSha256(record.secret)

                                    // initUI touches views, so it is posted to the main thread
                                    // whatever thread onComplete runs on; the manager is made
                                    // there too, so that its record read is queued before the
                                    // service connection can deliver messages.
                                    Handler(Looper.getMainLooper()).post {
                                        chatManager = ChatFragmentManager.INSTANCE(
                                                this@ChatFragment, activity, sha, uid, channel)
                                        initUI()
                                    }
                                }
                            })
                        }
                    }
                }

                override fun onError(error: String) {
                    context?.let { Toast.makeText(it, error, Toast.LENGTH_LONG).show() }
                }
            })
        } else initUI()
    }

    /**
     * Sets up the view once a manager exists. For support chats it listens for support messages.
     * For other chats it shows the clip button only in WALLET mode. It then attaches the text
     * watcher and sets the send button from the text already in the field.
     */
    internal fun initUI() {
        if (chatManager?.chatType == ChatFragmentManager.ChatType.SUPPORT) {
            // Because the value is cleared first, the new observer first receives null, which it
            // ignores, instead of re-adding the last support message.
            SupportMessageController.messages.value = null
            SupportMessageController.messages.observe(this, Observer<Message?> {
                if (it != null) {
                    // Messages whose user is "support" are shown as incoming, and all others as
                    // outgoing.
                    val msg: com.talmeria.messenger.message.Message = if (it.user == "support")
                        com.talmeria.messenger.message.Message(com.talmeria.messenger.message.Message.Type.IN)
                    else com.talmeria.messenger.message.Message(com.talmeria.messenger.message.Message.Type.OUT)
                    msg.setText(it.message).setLastMessageTime(it.time)
                    messagesAdapter.addMessage(msg)
                    view!!.findViewById<RecyclerView>(R.id.messagesRecycler)?.scrollToPosition(messagesAdapter.lastIndex)
                }
            })
        } else {
            activity?.let {
                val mode = (it.application as VelviTorApplication).mode
                if (mode == Mode.WALLET) {
                    view!!.findViewById<ImageButton>(R.id.clip_button)?.visibility = View.VISIBLE
                }
            }
        }

        view!!.findViewById<EditText>(R.id.messageArea)?.addTextChangedListener(this)
        setVisibilitySendButton(view!!.findViewById<EditText>(R.id.messageArea)?.text.toString())
    }

    override fun onStop() {
        // currentChannel holds this chat's channel only from onResume until onStop.
        ChatContext.currentChannel = null
        super.onStop()
    }

    override fun onResume() {
        val channelId = arguments?.getString("channel")
        context?.apply {
            ChatContext.currentChannel = channelId
            // The "support" branch and the else branch make the same call; only a null channel
            // skips clearing notifications.
            when (channelId) {
                "support" -> {
                    NotificationHelper.clearAllChannelNotify(this, "support")
                }
                null -> {
                }
                else ->
                    NotificationHelper.clearAllChannelNotify(this, channelId)
            }
        }
        super.onResume()
    }

    override fun onDestroyView() {
        // The keyboard listener sits on the activity's views, which outlive this fragment's view.
        (activity?.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
                ?.viewTreeObserver?.removeOnGlobalLayoutListener(keyboardListener)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Ends the manager and empties the adapter, which both live beyond the view, so a later
        // onViewCreated starts by fetching the key again.
        chatManager?.onDestroy()
        chatManager = null
        messagesAdapter.clear()
        super.onDestroy()
    }

    /**
     * Callback from the manager. A uid equal to the local username makes the record an outgoing
     * message; any other uid makes it incoming.
     */
    override fun messageReceived(uid: String, record: AddressBookRecord) {
        context?.apply {
            val id = ChatContext.getUsername(this)
            writeMessage(id, uid, record.lastMessage, record.lastMessageTime)
        }
    }

    override fun setTitle(title: String?) {
        // A null title comes out as "@null" through the string template.
        activity?.setTitle("@$title")
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        setVisibilitySendButton(s.toString())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun afterTextChanged(s: Editable?) {

    }

    override fun onSendAddressClick() {
        // Opens the amount dialog, whose buttons call onAmountDialogPositiveClick or
        // onAmountDialogNegativeClick.
        AmountDialog().show(childFragmentManager, "AmountDialogFragment")
    }

    override fun onAmountDialogPositiveClick(ref: String) {
        // The cast throws ClassCastException if the application is not a WalletApplication, and
        // activity!! throws once the fragment is detached.
        val app = activity!!.application as WalletApplication
        val config = app.configuration
        val currentAccount = app.getAccount(config.lastAccountId)

        // If no account matches the last account id, nothing is sent.
        currentAccount?.apply {
            val address = receiveAddress
            markAddressAsUsed(address)
            // The text sent is a URI of the form lanravex:<receive address>?amount=<ref>. The
            // address is marked used first.
            chatManager?.send("lanravex:" + address.toString() + "?amount=" + ref)
        }
    }

    override fun onAmountDialogNegativeClick() {

    }

    override fun onSendCoinClick() {
        arguments?.getString("channel")?.let {
            // The channel id is placed in the address position, with a zero amount in plain-string
            // form; SendCoinActivity adds the label.
            val uri = "lanravex:$it?amount=" +
                    Value.valueOf(LanravexMain.get(), 0L).toPlainString()
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(uri)
            context?.startActivity(intent)
        }
    }

    /**
     * Hides the send button for null, empty or whitespace-only text. For example "   " gives GONE
     * and " hi " gives VISIBLE.
     */
    private fun setVisibilitySendButton(text: String?) {
        if (text.isNullOrEmpty() || text.trim().isEmpty())
            view!!.findViewById<ImageButton>(R.id.send_button)?.visibility = View.GONE
        else
            view!!.findViewById<ImageButton>(R.id.send_button)?.visibility = View.VISIBLE
    }

    /**
     * Builds a Message from a record's fields and inserts it. The SortedList places it by time, so
     * it may not land at the end even though the list scrolls to the last row.
     */
    private fun writeMessage(myId: String, userId: String, lastMessage: String, lastMessageTime: Long) {
        if (myId == userId) {
            messagesAdapter.addMessage(com.talmeria.messenger.message.Message(com.talmeria.messenger.message.Message.Type.OUT).setText(lastMessage).setLastMessageTime(lastMessageTime))
        } else {
            messagesAdapter.addMessage(com.talmeria.messenger.message.Message(com.talmeria.messenger.message.Message.Type.IN).setText(lastMessage).setLastMessageTime(lastMessageTime))
        }

        // itemCount is at least one here because a message was just added, so the position is
        // never negative.
        view!!.findViewById<RecyclerView>(R.id.messagesRecycler)?.scrollToPosition(messagesAdapter.itemCount - 1)
    }

    private fun setKeyboardVisibilityListener() {
        // The listener is placed on the activity's root content child, because its visible frame
        // shrinks when the soft keyboard opens.
        val parentView = (activity!!.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
        parentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            private var alreadyOpen = false
            private val defaultKeyboardHeightDP = 100
            // Gives 148 dp on API 21 and above and 100 dp below. For example, at density 2.0 that
            // is 296 px.
            private val EstimatedKeyboardDP = defaultKeyboardHeightDP + if (Build.VERSION.SDK_INT >= 21) 48 else 0
            private val rect = Rect()

            override fun onGlobalLayout() {
                // The keyboard counts as shown when the visible frame shrinks by at least the estimated keyboard height
                val estimatedKeyboardHeight = TypedValue
                        .applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                EstimatedKeyboardDP.toFloat(),
                                parentView.resources.displayMetrics)
                        .toInt()
                parentView.getWindowVisibleDisplayFrame(rect)
                // Compares the full root height with the visible frame. For example, a root of
                // 1920 px and a frame from 0 to 1000 gives a difference of 920, which is at least
                // 296, so the keyboard counts as shown.
                val heightDiff = parentView.rootView.height - (rect.bottom - rect.top)
                val isShown = heightDiff >= estimatedKeyboardHeight
                // Only a change between shown and hidden scrolls the list, so repeated layouts
                // with the same state do nothing.
                if (isShown == alreadyOpen) {
                    return
                }
                alreadyOpen = isShown
                view!!.findViewById<RecyclerView>(R.id.messagesRecycler)
                        ?.scrollToPosition(messagesAdapter.lastIndex)
            }
        }.also { keyboardListener = it })
    }

    private interface IBindViewHolder {
        companion object {
            /**
             * Day, month and two-digit year, then 24-hour time, used by both row types.
             */
            const val dateTimeFormat = "dd.MM.yy HH:mm"
        }

        fun onBind(data: com.talmeria.messenger.message.Message)
    }

    private inner class ViewHolderOut(itemView: View) : RecyclerView.ViewHolder(itemView), IBindViewHolder {
        private val messageView = itemView.findViewById<TextView>(R.id.message_text_out)
        private val dateView = itemView.findViewById<TextView>(R.id.message_text_out_date)
        val readMark = itemView.findViewById<ImageView>(R.id.read_mark)
        private var readObserver: Observer<Long>? = null

        override fun onBind(data: com.talmeria.messenger.message.Message) {
            messageView.text = data.text
            // Without DOTALL, the link runs from "lanravex:" to the end of that line.
            Linkify.addLinks(messageView, Pattern.compile("lanravex:.*", Pattern.CASE_INSENSITIVE), "lanravex:")
            dateView.text = DateFormat.format(IBindViewHolder.dateTimeFormat, Date(data.lastMessageTime))
            // The read mark shows when this message is no newer than the latest support message
            // time. The row keeps one observer: the one of its previous message goes.
            readObserver?.let { SupportMessageController.lastSupportMessageTime.removeObserver(it) }
            // The observer captures this row's message time, so rebinding must replace it, or an
            // old message would drive this row's mark.
            readObserver = Observer<Long>() {
                        if (it != null) {
                            readMark.visibility =
                                    if (data.lastMessageTime <= it) View.VISIBLE else View.GONE
                        }
                    }
            // Bound to the fragment's lifecycle rather than the row's, so it stays registered
            // until it is replaced or the fragment is destroyed.
            SupportMessageController.lastSupportMessageTime.observe(this@ChatFragment, readObserver!!)
        }
    }

    private inner class ViewHolderIn(itemView: View) : RecyclerView.ViewHolder(itemView), IBindViewHolder {
        private val messageView = itemView.findViewById<TextView>(R.id.message_text_in)
        private val dateView = itemView.findViewById<TextView>(R.id.message_text_in_date)
        private val avatar = itemView.findViewById<MyCircleImage>(R.id.ava_in)

        override fun onBind(data: com.talmeria.messenger.message.Message) {
            messageView.text = data.text
            Linkify.addLinks(messageView, Pattern.compile("lanravex:.*", Pattern.CASE_INSENSITIVE), "lanravex:")
            dateView.text = DateFormat.format(IBindViewHolder.dateTimeFormat, Date(data.lastMessageTime))
            // Shows the manager's icon text, or null when there is no manager.
            avatar.attrs?.text = chatManager?.userIconText
        }
    }

    inner class MessageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Ordered ascending by lastMessageTime through the callback below, which also forwards
         * inserts and removals to this adapter.
         */
        var list: SortedList<com.talmeria.messenger.message.Message>

        init {
            list = SortedList(com.talmeria.messenger.message.Message::class.java,
                    object : SortedListAdapterCallback<com.talmeria.messenger.message.Message>(this) {
                        // Equality comes from Message's own equals. SortedList asks this only
                        // about items whose compare result is 0.
                        override fun areItemsTheSame(item1: com.talmeria.messenger.message.Message?, item2: com.talmeria.messenger.message.Message?): Boolean {
                            item1 ?: throw NullPointerException()
                            return item1 == item2
                        }

                        override fun compare(o1: com.talmeria.messenger.message.Message?, o2: com.talmeria.messenger.message.Message?): Int {
                            val l1 = o1?.lastMessageTime ?: throw NullPointerException()
                            val l2 = o2?.lastMessageTime ?: throw NullPointerException()

                            // Equal timestamps give 0. For example, times 5 and 5 give 0, and 3
                            // and 7 give -1. A new item that ties on time and is also the same
                            // item replaces the existing entry instead of being added.
                            return if (l1 < l2) -1 else if (l1 == l2) 0 else 1
                        }

                        override fun areContentsTheSame(oldItem: com.talmeria.messenger.message.Message?, newItem: com.talmeria.messenger.message.Message?): Boolean {
                            oldItem ?: throw NullPointerException()
                            return oldItem == newItem
                        }
                    })
        }

        val lastIndex: Int
            get() = if (list.size() > 0) list.size() - 1 else 0

        override fun getItemViewType(position: Int): Int {
            // Maps the message type to the index that onCreateViewHolder passes to
            // LayoutType.getType.
            return (if (list[position].type == com.talmeria.messenger.message.Message.Type.IN) LayoutType.IN else LayoutType.OUT).index
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (LayoutType.getType(viewType)) {
                LayoutType.IN -> ViewHolderIn(LayoutInflater.from(parent.context).inflate(R.layout.mfc_msg_in_message_tile, parent, false))
                LayoutType.OUT -> ViewHolderOut(LayoutInflater.from(parent.context).inflate(R.layout.mfc_msg_out_message_tile, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as IBindViewHolder).onBind(list[position])
        }

        override fun getItemCount(): Int {
            return list.size()
        }

        internal fun addMessage(message: com.talmeria.messenger.message.Message) {
            // The SortedList callback notifies the adapter at the sorted insert position, so no
            // manual notify is needed here.
            list.add(message)
        }

        fun clear() {
            // The size is read before clearing, because clear sets it to zero.
            val count = list.size()
            list.clear()
            notifyItemRangeRemoved(0, count)
        }
    }

    enum class LayoutType constructor(internal val index: Int) {
        IN(0),
        OUT(1);

        companion object {

            /**
             * Reverses index. Any value other than 0 or 1 throws IllegalStateException.
             */
            internal fun getType(index: Int): LayoutType {
                return when (index) {
                    0 -> IN
                    1 -> OUT
                    else -> throw IllegalStateException("index not found: $index")
                }
            }
        }
    }
}
