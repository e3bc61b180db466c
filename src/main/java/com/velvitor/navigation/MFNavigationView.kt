/*
 * Footer navigation bar with five menu items, addressed by the indices 0 to 4 in itemMap.
 * Construction inflates the layout, selects home and calls updateMode, which enables items for the
 * application's mode and binds the unread-message counter. The owner must call subscribeToState
 * and dispose the returned Disposable. Each emitted navigation state then goes through switchItem,
 * which selects the new item, unselects the previous one and recolours the home icon.
 */
package com.velvitor.navigation

import android.arch.lifecycle.Observer
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import com.velvitor.VelviTorApplication
import com.velvitor.Mode
import com.velvitor.R
import com.velvitor.vnn.client.VnnClient
import com.talmeria.messenger.notification.NotificationHelper

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class MFNavigationView(private val ctx: Context, attrs: AttributeSet) : LinearLayout(ctx, attrs) {
    private val navState: NavigationState
    internal var activeItem: MenuItem? = null
    private var group = -1
    private var itemMap: HashMap<Int, MenuItem>

    init {
        //inflate footer layout
        navState = NavigationState
        activeItem = findViewById(R.id.menu_item_home)
        // Inflates into this view, so the items can be found only after this call.
        LayoutInflater.from(ctx).inflate(R.layout.mfc_footer_common, this, true)
        findViewById<MenuItem>(R.id.menu_item_home).setItemSelected(true)
        activeItem = findViewById(R.id.menu_item_home)
        // Keys here must match the indices passed to switchItem in subscribeToState.
        itemMap = hashMapOf<Int, MenuItem>(
                0 to findViewById<MenuItem>(R.id.menu_item_wallet),
                1 to findViewById<MenuItem>(R.id.menu_item_payment),
                2 to findViewById<MenuItem>(R.id.menu_item_home),
                3 to findViewById<MenuItem>(R.id.menu_item_info),
                4 to findViewById<MenuItem>(R.id.menu_item_messenger)
        )

        updateMode()
    }

    /**
     * ctx must be an AppCompatActivity, else the casts here throw; it is also the lifecycle owner,
     * so the observer stops with that activity.
     */
    private fun updateMode() {
        val app = (ctx as AppCompatActivity).application as VelviTorApplication

        //handle new messages in messenger item
        NotificationHelper.messageCount.observe(ctx, object : Observer<MutableMap<String,Int>> {
            // Sums the unread counts of all entries, e.g. {a=2, b=3} gives 5; a null map throws.
            override fun onChanged(t: MutableMap<String,Int>?) {
                var unreadMessages = 0
                t!!.entries.forEach {
                    unreadMessages += it.value
                }
                findViewById<MenuItem>(R.id.menu_item_messenger).setItemCount(unreadMessages)
            }
        })
        //select visible item depending from footer mode
        when (app.mode) {
            // Only info and messenger are usable, and the footer container is activated.
            Mode.INIT -> {
                findViewById<MenuItem>(R.id.menu_item_wallet).setItemDisabled()
                findViewById<MenuItem>(R.id.menu_item_payment).setItemDisabled()
                findViewById<MenuItem>(R.id.menu_item_info).active = true
                findViewById<MenuItem>(R.id.menu_item_messenger).active = true
                findViewById<MenuItem>(R.id.menu_item_messenger).itemText.text = "Поддержка"
                findViewById<ConstraintLayout>(R.id.footer_container).isActivated = true
            }
            // Only the wallet stays disabled.
            Mode.SIMPLE -> {
                findViewById<MenuItem>(R.id.menu_item_wallet).setItemDisabled()
                findViewById<MenuItem>(R.id.menu_item_payment).active = true
                findViewById<MenuItem>(R.id.menu_item_info).active = true
                findViewById<MenuItem>(R.id.menu_item_messenger).active = true
                findViewById<MenuItem>(R.id.menu_item_messenger).itemText.text = "Поддержка"
            }
            // All four items are active, and the messenger item gets a different label from the
            // other modes.
            Mode.WALLET -> {
                findViewById<MenuItem>(R.id.menu_item_wallet).active = true
                findViewById<MenuItem>(R.id.menu_item_payment).active = true
                findViewById<MenuItem>(R.id.menu_item_info).active = true
                findViewById<MenuItem>(R.id.menu_item_messenger).active = true
                findViewById<MenuItem>(R.id.menu_item_messenger).itemText.text = "Сообщения"
            }
            else -> {

            }
        }

    }

    /**
     * Finds which item is active by comparison and unselects it; home passes true, as switchItem
     * does when selecting it.
     */
    private fun deactivateItem() {
        if (activeItem == null) return
        else when (activeItem) {
            findViewById<MenuItem>(R.id.menu_item_wallet) -> findViewById<MenuItem>(R.id.menu_item_wallet).setItemUnselected()
            findViewById<MenuItem>(R.id.menu_item_payment) -> findViewById<MenuItem>(R.id.menu_item_payment).setItemUnselected()
            findViewById<MenuItem>(R.id.menu_item_home) -> findViewById<MenuItem>(R.id.menu_item_home).setItemUnselected(true)
            findViewById<MenuItem>(R.id.menu_item_info) -> findViewById<MenuItem>(R.id.menu_item_info).setItemUnselected()
            findViewById<MenuItem>(R.id.menu_item_messenger) -> findViewById<MenuItem>(R.id.menu_item_messenger).setItemUnselected()
        }
    }

    /**
     * VNN_ON gives yellow in VNN_APP mode and green otherwise, VNN_OFF blue, VNN_ERROR red; any
     * other value, including null, keeps the current icon.
     */
    private fun activateCurvedHome() {
        when (VnnClient.vnnState.value) {
            VnnClient.Companion.VNNState.VNN_ON -> {
                if (VnnClient.vnnMode.value == VnnClient.Companion.VNNMode.VNN_APP)
                    findViewById<MenuItem>(R.id.menu_item_home).setIcon(R.drawable.ic_mf_yellow)
                else findViewById<MenuItem>(R.id.menu_item_home).setIcon(R.drawable.ic_mf_green)
            }
            VnnClient.Companion.VNNState.VNN_OFF -> findViewById<MenuItem>(R.id.menu_item_home).setIcon(R.drawable.ic_mf_blue)
            VnnClient.Companion.VNNState.VNN_ERROR -> findViewById<MenuItem>(R.id.menu_item_home).setIcon(R.drawable.ic_mf_red)
            else -> {}
        }
    }

    /**
     * CRYPTO_COVER only clears activeItem, so the next switch unselects nothing. Null and unknown
     * states fall back to home.
     */
    fun subscribeToState(): Disposable {
        return navState.subject.subscribe(object: Consumer<NavigationState.State> {
            override fun accept(t: NavigationState.State?) {
                when (t) {
                    NavigationState.State.WALLET -> switchItem(0)
                    NavigationState.State.PAYMENT -> switchItem(1)
                    NavigationState.State.HOME -> switchItem(2)
                    NavigationState.State.INFO -> switchItem(3)
                    NavigationState.State.MESSENGER -> switchItem(4)
                    NavigationState.State.UPDATE_MODE -> updateMode()
                    NavigationState.State.CRYPTO_COVER -> activeItem = null
                    else -> switchItem(2)
                }
            }
        })

    }

    /**
     * Example: with wallet active, switchItem(2) selects home, unselects wallet, sets the home
     * icon and makes home active. An index outside 0..4 throws on the lookup.
     */
    private fun switchItem(item_id: Int) {
        group = item_id
        val item = itemMap[item_id]!!
        // Runs even when the item is already active; only the unselect and reassignment are
        // skipped then.
        item.setItemSelected(item_id == 2)

        if (item != findViewById<MenuItem>(R.id.menu_item_home)) {
            if (activeItem != item) {
                deactivateItem()
                activeItem = item
            }

        } else {
            if (activeItem != findViewById<MenuItem>(R.id.menu_item_home)) {
                deactivateItem()
                activateCurvedHome()
                activeItem = findViewById<MenuItem>(R.id.menu_item_home)
            }
        }
    }
}
