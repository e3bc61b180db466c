/*
 * Drives a tunnel service through start-service commands and turns its local status broadcasts
 * into VpnClientEvents calls. initStart stores the configuration and either asks the user for VPN
 * permission or goes straight to completeStart, which sends a connect command with the first host
 * and port. The broadcast receiver maps each Tunnel.STATUS to a state change or an error on the
 * registered events, so setVpnEvents must run before any status arrives. The companion keeps
 * process-wide LiveData for tunnel state and mode, plus the receiver of the newest client.
 */
package com.velvitor.vnn.client

import android.app.Activity
import android.arch.lifecycle.MutableLiveData
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager

import com.velvitor.vnn.service.VnnService

import syvanex.odtunnel.Tunnel

class VnnClient(private val broadcastManager: LocalBroadcastManager) : VpnClient{

    companion object {

        enum class VNNState {
            VNN_ON,
            VNN_OFF,
            VNN_ERROR
        }

        enum class VNNMode {
            VNN_APP,
            VNN_ALL
        }

        /**
         * Set true by completeStart and false by disconnect; it is shared by every instance.
         */
        var isNeedReconnect: Boolean = false

        /**
         * Starts as VNN_OFF on first access; this class never changes it.
         */
        val vnnState: MutableLiveData<VNNState> by lazy {
            MutableLiveData<VNNState>().also {
                it.value = VNNState.VNN_OFF
            }
        }

        /**
         * Read by completeStart: VNN_APP sends internal as true, and VNN_ALL sends it as false.
         */
        val vnnMode: MutableLiveData<VNNMode> by lazy {
            MutableLiveData<VNNMode>().also {
                it.value = VNNMode.VNN_APP
            }
        }

        /**
         * The receiver of the newest client; a new client takes its place, so an older one hears
         * no more status.
         */
        private var receiver: BroadcastReceiver? = null
    }
    /**
     * Set by initStart; calling completeStart before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var configuration: VpnClientConfiguration

    private var isInitialized = false
    private var isShutdown = false
    private lateinit var events: VpnClientEvents

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Broadcasts without a status extra are ignored.
            val status = intent?.getSerializableExtra("status")
            if (status != null) {
                processingStatus(status as Tunnel.STATUS)
            }
        }

    }

    init {
        // Removes the previous client's receiver, so only the newest instance receives statuses
        // and older ones hear nothing more.
        receiver?.let { broadcastManager.unregisterReceiver(it) }
        receiver = broadcastReceiver
        broadcastManager.registerReceiver(broadcastReceiver, IntentFilter("com.velvitor.vnn.service.receiver"))
    }

    private fun processingStatus(status: Tunnel.STATUS) {

        // ERROR and UNDEFINED become errors rather than states, and RECONNECTING is reported as
        // DISCONNECTING.
        when (status) {
            Tunnel.STATUS.ERROR -> {
                events.onError(VpnClientError.VPN_ERROR_FAILED)
            }
            Tunnel.STATUS.UNDEFINED -> {
                events.onError(VpnClientError.UNREACHABLE)
            }
            Tunnel.STATUS.DISCONNECTED -> {
                events.onStateChange(VpnClientState.DISABLED)
            }
            Tunnel.STATUS.CONNECTING -> {
                events.onStateChange(VpnClientState.CONNECTING)
            }
            Tunnel.STATUS.RECONNECTING -> {
                events.onStateChange(VpnClientState.DISCONNECTING)
            }
            Tunnel.STATUS.RUNNING -> {
                events.onStateChange(VpnClientState.CONNECTED)
            }
            else -> {

            }
        }
    }

    /**
     * The disconnect command is sent before unregistering, so the resulting DISCONNECTED status
     * never reaches events.
     */
    override fun shutdown(context: Context) {
        disconnect(context)
        broadcastManager.unregisterReceiver(broadcastReceiver)
        isShutdown = true
    }

    override fun initStart(configuration: VpnClientConfiguration, activity: Activity) {
        this.configuration = configuration
        // Returns an intent when the user must still grant VPN permission, and null when it is
        // already granted.
        val intent = VpnService.prepare(activity)
        if (intent != null) {
            // The result returns to the activity, and the caller must call completeStart on
            // RESULT_OK.
            activity.startActivityForResult(intent, VpnClient.PREPARE_VPN_SERVICE)
        } else {
            completeStart(activity.applicationContext)
        }
    }

    override fun completeStart(context: Context) {
        isInitialized = true
        isNeedReconnect = true
        val mIntent = Intent(context, VnnService::class.java)
        val bundle = Bundle()
        bundle.putString("command", "connect")
        // Only the first host and port are sent; an empty list throws IndexOutOfBoundsException.
        bundle.putString("host", configuration.hosts[0])
        bundle.putInt("port", configuration.ports[0])
        bundle.putBoolean("internal", vnnMode.value == VNNMode.VNN_APP)
        mIntent.putExtras(bundle)
        context.startService(mIntent)
    }

    override fun disconnect(context: Context) {
        isInitialized = false
        isNeedReconnect = false
        val mIntent = Intent(context, VnnService::class.java)
        val bundle = Bundle()
        bundle.putString("command", "disconnect")
        mIntent.putExtras(bundle)
        context.startService(mIntent)
        // Clears the shared flag at once, before the service reports DISCONNECTED.
        VpnProvider.holder.isConnected = false
    }

    override fun setVpnEvents(events: VpnClientEvents) {
        this.events = events
    }

    override fun getLogs() = ""
}
