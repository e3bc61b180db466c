/*
 * Adapts a VnnClient to the VpnProvider contract and passes its tunnel states and errors on to a
 * VpnConsumer. start() loads a configuration through the loader, caches the first one in saved,
 * and hands it to the client; later starts reuse that cache. State callbacks update the shared
 * VpnProvider.holder.isConnected flag and notify the consumer. reconnect() sets a flag and then
 * disconnects, so the DISABLED state that follows calls start() again.
 */
package com.velvitor.vnn

import android.app.Activity
import android.content.SharedPreferences
import android.support.v4.content.LocalBroadcastManager

import com.velvitor.vnn.client.VnnClient
import com.velvitor.vnn.client.VpnClient
import com.velvitor.vnn.client.VpnClientConfiguration
import com.velvitor.vnn.client.VpnClientConfigurationLoader
import com.velvitor.vnn.client.VpnClientError
import com.velvitor.vnn.client.VpnClientEvents
import com.velvitor.vnn.client.VpnClientState
import com.velvitor.vnn.client.VpnConsumer
import com.velvitor.vnn.client.VpnProvider

class SimpleVnnProvider(
        private var consumer: VpnConsumer,
        private val preferences: SharedPreferences,
        private val loader: VpnClientConfigurationLoader
) :VpnProvider, VpnClientEvents {

    /**
     * Created in init, with this provider registered for its events; constructing it replaces the
     * receiver of any earlier VnnClient, so only this one delivers status.
     */
    private var vnnClient: VnnClient

    /**
     * Holds the first configuration that loaded, so later starts skip the loader; nothing here
     * resets it.
     */
    private var saved: VpnClientConfiguration? = null
    /**
     * Set by reconnect() and read when the state becomes DISABLED: true means the disconnect is
     * part of a reconnect. stop() and both handled errors clear it, so a failure does not restart
     * the tunnel.
     */
    private var isReconnectingState = false

    init {
        val broadcastManager = LocalBroadcastManager.getInstance(consumer.context)
        vnnClient = VnnClient(broadcastManager)
        vnnClient.setVpnEvents(this)

    }
    override fun start() {
        if (saved != null) {
            saved?.let {
                onConfigurationLoaded(it)
            }
        } else {
            loader.load(object : VpnClientConfigurationLoader.OnConfigurationLoadListener {

                /**
                 * Published when the loading job completed.
                 */
                override fun onLoaded(configuration: VpnClientConfiguration?) {

                    // A null configuration means loading failed; the consumer gets an error and
                    // the client is not started.
                    if (configuration == null) {
                        consumer.onVpnError()
                    } else {
                        onConfigurationLoaded(configuration)
                    }
                }
            })
        }

    }

    private fun onConfigurationLoaded(configuration: VpnClientConfiguration) {

        try {
            // Only the first configuration is cached; a later one is used for this start but not
            // stored.
            if (saved == null){
                saved = configuration
            }
            // May open the system VPN consent screen, in which case the start finishes in
            // onActivityResult.
            vnnClient.initStart(configuration, consumer.context)
        } catch (error: Exception) {
            consumer.onVpnError()
        }  finally {
            // Runs on success and on failure alike, so the loader frees its resources after each
            // attempt.
            loader.clearResources()
        }
    }

    override fun stop() {
        isReconnectingState = false
        // The disconnect command is sent only when the shared flag says the tunnel is up.
        if (VpnProvider.holder.isConnected) {
            vnnClient.disconnect(consumer.context)
        }
    }

    override fun reconnect() {
        isReconnectingState = true
        vnnClient.disconnect(consumer.context)
    }

    /**
     * Returns true for the VPN prepare request whatever its result, so the caller knows it was
     * handled. RESULT_OK finishes the start, RESULT_CANCELED reports a disconnect, and any other
     * result does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int): Boolean {
        if (requestCode == VpnClient.PREPARE_VPN_SERVICE) {
            if (resultCode == Activity.RESULT_OK) {
                vnnClient.completeStart(consumer.context)
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                consumer.onOpenVpnDisconnected()
            }
            return true
        }
        return false
    }

    override fun onStateChange(state: VpnClientState) {

        when (state) {
            VpnClientState.CONNECTING -> {
                consumer.startVpnConnection()
            }
            VpnClientState.CONNECTED -> {
                VpnProvider.holder.isConnected = true
                consumer.onOpenVpnConnected()
            }
            VpnClientState.DISABLED -> {
                VpnProvider.holder.isConnected = false
                // The flag is cleared before start() so a later DISABLED does not restart again;
                // the consumer still hears the disconnect after the new start is requested.
                if (isReconnectingState) {
                    isReconnectingState = false
                    start()
                }
                consumer.onOpenVpnDisconnected()
            }
            else -> {
            }
        }
    }

    override fun onHostChanged(oldHost: String, newHost: String, errorState: VpnClientError) {}

    override fun onPortChanged(oldPort: Int?, newPort: Int, errorState: VpnClientError) {}

    /**
     * Only these two errors are acted on; both cancel a pending reconnect before reporting the
     * error.
     */
    override fun onError(error: VpnClientError) {
        when (error) {
            VpnClientError.UNREACHABLE -> {
                isReconnectingState = false
                consumer.onVpnError()
            }
            VpnClientError.VPN_ERROR_FAILED -> {
                isReconnectingState = false
                consumer.onVpnError()
            }
            else ->{
            }
        }
    }

    /**
     * Shutdown unregisters the client's receiver, so no DISABLED state will arrive; the flag and
     * the consumer are therefore updated here directly.
     */
    override fun clear() {
        vnnClient.shutdown(consumer.context)
        VpnProvider.holder.isConnected = false
        consumer.onOpenVpnDisconnected()
    }

}
