/*
 * Supplies the VPN client with a single-server configuration. load reads an optional host:port
 * system property, falls back to a fixed address and port, and hands the result to the listener.
 * Each configuration carries a fresh random UUID string and one-element port and address lists.
 * Construction logs the device's build details once per instance.
 */
package com.syvanex.vpn.configuration

import android.os.Build
import com.velvitor.vnn.client.VpnClientConfiguration
import com.velvitor.vnn.client.VpnClientConfigurationLoader
import java.util.UUID
import java.util.logging.Logger

class SyvanexConfigurationManager : VpnClientConfigurationLoader {

    val log: Logger = Logger.getLogger(SyvanexConfigurationManager::class.java.name)

    init {
        log.info(
            "Device: [" +
                    Build.MANUFACTURER + "/" +
                    Build.BRAND + "/" +
                    Build.MODEL + "/" +
                    Build.DEVICE + "/" +
                    Build.VERSION.RELEASE +
                    "]"
        )
    }

    /**
     * Calls the listener synchronously, before load returns, always with the same address and
     * port, unless the system property velvitor.vnn.server names another server as "host:port".
     */
    override fun load(listener: VpnClientConfigurationLoader.OnConfigurationLoadListener) {
        val server = System.getProperty("velvitor.vnn.server")?.split(":")
        listener.onLoaded(
            if (server != null) makeConfiguration(server[0], server[1].toInt())
            else makeConfiguration("203.0.113.10", 443)
        )
    }

    /**
     * The class keeps no per-load state besides its logger, so there is nothing to release here.
     */
    override fun clearResources() {
    }

    private fun makeConfiguration(
        serverAddress: String,
        serverPort: Int
    ): VpnClientConfiguration = VpnClientConfiguration(
        "".byteInputStream(),
        UUID.randomUUID().toString(),
        "",
        "",
        listOf(serverPort),
        listOf(serverAddress)
    )
}
