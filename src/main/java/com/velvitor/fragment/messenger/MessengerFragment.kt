/*
 * Messenger tab host. onViewCreated starts the chat service when a wallet id exists, then takes
 * one of two paths. With a channel it shows only the ChatFragment for that channel. Without one it
 * lists address book records from Room, refreshed by an Rx subscription and by unread counts, and
 * creates the UsersFragmentManager that sends key requests and writes backups. Contact dialog
 * results go through the Record tasks and come back on the UI thread.
 */
package com.velvitor.fragment.messenger

import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velvitor.Mode
import com.velvitor.R
import com.velvitor.VelviTorApplication
import com.velvitor.fragment.messenger.dialog.ContactDialog
import com.velvitor.fragment.settings.SettingsFragment
import com.velvitor.navigation.NavigationState
import com.talmeria.messenger.ChatContext
import com.talmeria.messenger.UsersFragmentManager
import com.talmeria.messenger.notification.NotificationHelper
import com.talmeria.messenger.room.async.RecordInsertTask
import com.talmeria.messenger.room.async.RecordRemoveTask
import com.talmeria.messenger.room.async.RecordUpdateTask
import com.talmeria.messenger.room.database.DatabaseHolder
import com.talmeria.messenger.room.entity.AddressBookRecord
import com.talmeria.messenger.room.interfaces.ICompleteListener
import com.talmeria.messenger.service.MfcChatTransportService
import com.talmeria.messenger.user.UserInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The messenger tab. In WALLET mode it lists the address book and opens a contact's chat; in
 * INIT and SIMPLE mode, or with a "channel" argument, it shows that chat ("support" by default).
 */
class MessengerFragment : Fragment(), ContactDialog.NoticeDialogListener {

    private var usersManager: UsersFragmentManager? = null
    private var contacts: Disposable? = null
    private val adapter = ContactAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.messenger_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = context!!
        // The stored first receive address of the wallet, or unknown when there is no wallet yet.
        val userId = ChatContext.getUsername(ctx)
        // The chat service listens for requests, answers and messages only once started with the
        // user's id.
        if (userId != "unknown") {
            ctx.startService(Intent(ctx, MfcChatTransportService::class.java).putExtra("walletId", userId))
        }
        val mode = (activity!!.application as VelviTorApplication).mode
        // The argument wins; otherwise WALLET mode gets the contact list (null) and other modes
        // get the support chat.
        val channel = arguments?.getString("channel") ?: if (mode == Mode.WALLET) null else "support"
        val recycler = view.findViewById<RecyclerView>(R.id.messenger_contacts)
        val bar = view.findViewById<View>(R.id.messenger_bar)
        view.findViewById<View>(R.id.messenger_profile).setOnClickListener { open(SettingsFragment()) }
        view.findViewById<View>(R.id.messenger_info).setOnClickListener { NavigationState.putState(NavigationState.State.SHOW_INFO) }
        // The bar shows only at the base. The list shows at the base only in list mode, so popping
        // a chat opened from the list restores it.
        childFragmentManager.addOnBackStackChangedListener {
            val base = childFragmentManager.backStackEntryCount == 0
            bar.visibility = if (base) View.VISIBLE else View.GONE
            recycler.visibility = if (base && channel == null) View.VISIBLE else View.GONE
        }

        if (channel != null) {
            view.findViewById<View>(R.id.messenger_add).visibility = View.GONE
            recycler.visibility = View.GONE
            // On recreation the child fragment manager restores the chat itself; adding it again
            // would stack a second one.
            if (savedInstanceState == null) {
                childFragmentManager.beginTransaction().replace(R.id.messenger_content, chat(channel)).commit()
            }
            // Returning here leaves usersManager and contacts null, so the clean-up in
            // onDestroyView does nothing for them.
            return
        }

        usersManager = UsersFragmentManager.INSTANCE(this)
        view.findViewById<View>(R.id.messenger_add).setOnClickListener {
            ContactDialog().show(childFragmentManager, "ContactDialog")
        }
        recycler.layoutManager = LinearLayoutManager(ctx)
        recycler.adapter = adapter
        // Runs the query on the io scheduler and replaces the whole list on the main thread for
        // each emitted result.
        contacts = DatabaseHolder.database.addressBookRecordRxDao.all
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { records ->
                adapter.records = records
                adapter.notifyDataSetChanged()
            }
        // Unread counts live outside the records, so a count change rebinds every tile.
        NotificationHelper.messageCount.observe(this, Observer<MutableMap<String, Int>> { adapter.notifyDataSetChanged() })
    }

    override fun onResume() {
        super.onResume()
        NavigationState.putState(NavigationState.State.MESSENGER)
    }

    override fun onDestroyView() {
        contacts?.dispose()
        contacts = null
        usersManager?.onDestroy()
        usersManager = null
        super.onDestroyView()
    }

    /**
     * Passes the chat id as the channel argument, the same key onViewCreated reads for this
     * fragment.
     */
    private fun chat(channel: String) = ChatFragment().apply {
        arguments = Bundle().apply { putString("channel", channel) }
    }

    private fun open(fragment: Fragment) {
        childFragmentManager.beginTransaction()
            .replace(R.id.messenger_content, fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * A known contact is renamed; a new one is stored and its key exchange starts. Either way the
     * address book backup is written.
     */
    override fun onDialogPositiveClick(dialog: DialogFragment, user: UserInfo) {
        val dao = DatabaseHolder.database.addressBookRecordDao
        // Manager and activity are captured now, so the callbacks do not read fragment fields
        // later; with no activity, nothing is saved.
        val manager = usersManager
        val act = activity ?: return
        // The holder renames an existing record and returns null when there is none; the
        // completion inserts when it receives null.
        RecordUpdateTask.run(dao, user.wallet, RecordUpdateTask.IUpdateHolder<AddressBookRecord> { record ->
            record?.apply { nick = user.name }
        }, ICompleteListener { updated ->
            act.runOnUiThread {
                if (updated != null) {
                    manager?.createBackup()
                } else {
                    // A new contact starts without chatUid and secret and with secure false, then
                    // a key request goes to its address.
                    RecordInsertTask.run(dao, AddressBookRecord(user.wallet, user.name, null, false, null), ICompleteListener {
                        act.runOnUiThread {
                            manager?.sendKeyRequest(user.wallet)
                            manager?.createBackup()
                        }
                    })
                }
            }
        })
    }

    override fun onDialogDeleteClick(dialog: DialogFragment, user: UserInfo) {
        val manager = usersManager
        val act = activity ?: return
        // Only uid is set, the primary key that identifies the row.
        RecordRemoveTask.run(DatabaseHolder.database.addressBookRecordDao, AddressBookRecord().apply { uid = user.wallet },
            ICompleteListener { act.runOnUiThread { manager?.createBackup() } })
    }

    private inner class ContactAdapter : RecyclerView.Adapter<ContactHolder>() {
        var records: List<AddressBookRecord> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ContactHolder(LayoutInflater.from(parent.context).inflate(R.layout.messenger_contact_tile, parent, false))

        override fun getItemCount() = records.size

        override fun onBindViewHolder(holder: ContactHolder, position: Int) = holder.bind(records[position])
    }

    private inner class ContactHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nick = itemView.findViewById<TextView>(R.id.contact_nick)
        private val last = itemView.findViewById<TextView>(R.id.contact_last_message)
        private val count = itemView.findViewById<TextView>(R.id.contact_unread)

        fun bind(record: AddressBookRecord) {
            nick.text = record.nick
            // Until the key exchange marks the contact secure, the tile shows the waiting-key text
            // instead of a message.
            last.text = if (record.isSecure) record.lastMessage else getString(R.string.messenger_waiting_key)
            // Counts are keyed by uid; a missing map or entry gives 0. With {A: 3}, contact A
            // shows 3, and a count of 0 hides the badge.
            val unread = NotificationHelper.messageCount.value?.get(record.uid) ?: 0
            count.text = unread.toString()
            count.visibility = if (unread > 0) View.VISIBLE else View.GONE
            // The chat is pushed on the back stack, so back returns to the list.
            itemView.setOnClickListener { open(chat(record.uid)) }
            itemView.setOnLongClickListener {
                ContactDialog().apply {
                    arguments = Bundle().apply {
                        putParcelable("userInfo", UserInfo().setName(record.nick).setWallet(record.uid))
                    }
                }.show(childFragmentManager, "ContactDialog")
                // Consumes the long press so no click follows.
                true
            }
        }
    }
}
