/*
 * start() resets each piece of static and stored state in turn, rebuilds the database holder,
 * accepts the terms and only then launches the AppHost. So host, activity and every helper that
 * uses them need start() first. read, until and the view helpers wait by pumping the host. find
 * walks fragment trees depth first, and messages and badge turn views into strings that tests
 * compare.
 */
package com.talmeria.messenger

import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.DatabaseStore
import com.google.firebase.database.ValueEventListener
import com.talmeria.messenger.notification.NotificationHelper
import com.talmeria.messenger.room.database.DatabaseHolder
import com.talmeria.messenger.service.MfcChatTransportService
import com.talmeria.transport.FirebaseHelper
import com.velvitor.AppHost
import com.velvitor.ApplicationActivity
import com.velvitor.R
import com.velvitor.VelviTorApplication
import com.velvitor.fragment.messenger.ChatFragment
import com.velvitor.navigation.MFNavigationView
import com.velvitor.navigation.MenuItem
import org.robolectric.RuntimeEnvironment

/**
 * Test support for the messenger: a fresh process and install, the database stand-in read and
 * written as another device (or the support side) would, and the app's screens.
 */
class Remote {
    val app = RuntimeEnvironment.getApplication() as VelviTorApplication
    lateinit var host: AppHost

    /** Empties what a new process starts without, accepts the terms and lets [prepare] set the app up. */
    fun start(prepare: () -> Unit = {}) {
        DatabaseStore.reset()
        // Any failure while closing is ignored, so a run with no open database still goes on to
        // delete the file.
        runCatching { DatabaseHolder.database.close() }
        app.deleteDatabase("velvitor")
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
        // The holder's static field is nulled by reflection after the file is gone, and initialize
        // runs again below.
        DatabaseHolder::class.java.getDeclaredField("database").apply { isAccessible = true }.set(null, null)
        // Two static lists in the transport service are emptied by field name through reflection.
        for (name in listOf("responseReferences", "backupVersionReferences")) {
            (MfcChatTransportService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        }
        NotificationHelper.messageCount.value?.clear()
        ChatContext.currentChannel = null
        DatabaseHolder.initialize(app)
        // Terms are set again after the preferences were cleared, before prepare() and the launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(ApplicationActivity.PREFS_KEY_TERMS_ACCEPTED, true).commit()
        prepare()
        host = AppHost()
        host.launch()
    }

    fun ref(path: String): DatabaseReference = FirebaseHelper.getDatabase(app).child(path)

    fun read(path: String): DataSnapshot {
        var result: DataSnapshot? = null
        // A cancelled read leaves result null, so check then fails once pumpUntil gives up.
        ref(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { result = snapshot }
            override fun onCancelled(error: DatabaseError) {}
        })
        check(host.pumpUntil { result != null })
        return result!!
    }

    /**
     * check throws IllegalStateException with the given label when pumpUntil returns false.
     */
    fun until(what: String, done: () -> Boolean) = check(host.pumpUntil(done = done)) { "timed out: $what" }

    val activity get() = host.activity as FragmentActivity

    fun item(id: Int): MenuItem = activity.findViewById<MFNavigationView>(R.id.bottom_navigator).findViewById(id)

    /** The unread count on the messenger item, "" when hidden. */
    fun badge(): String = item(R.id.menu_item_messenger).findViewById<TextView>(R.id.tvCount)
            .let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    /**
     * A fragment is checked before its children, and its children before its next sibling. The
     * first added instance found is returned, and fragments not yet added are skipped.
     */
    fun <T : Fragment> find(type: Class<T>, fragments: List<Fragment> = activity.supportFragmentManager.fragments): T? {
        for (f in fragments) {
            if (type.isInstance(f) && f.isAdded) return type.cast(f)
            find(type, f.childFragmentManager.fragments)?.let { return it }
        }
        return null
    }

    val chat get() = find(ChatFragment::class.java)

    /** The chat's messages as they stand in its list, "OUT:text" or "IN:text". */
    fun messages(): List<String> {
        // Returns empty when there is no chat, no view yet or an adapter of another type, so wait
        // loops can keep polling.
        val adapter = chat?.view?.findViewById<RecyclerView>(R.id.messagesRecycler)?.adapter as? ChatFragment.MessageAdapter ?: return emptyList()
        return (0 until adapter.list.size()).map { adapter.list[it].type.name + ":" + adapter.list[it].text }
    }

    /** Lays the list out so that its rows exist as views. */
    fun rows(recycler: RecyclerView): List<View> {
        // Measures and lays out at a fixed 1080×1920 so row views exist without drawing. Only rows
        // that fit that height are returned.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }
}
