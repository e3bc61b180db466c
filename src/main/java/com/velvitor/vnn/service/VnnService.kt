/*
 * Runs a VpnService that drives a Tunnel object from intent commands and reports its status
 * through local broadcasts. onStartCommand reads COMMAND: CMD_CONNECT stores host, port and
 * internal in the companion, where NetworkStateService reads them back to reconnect, then calls
 * connectSsl; CMD_DISCONNECT closes the tunnel and the TUN descriptor. A status listener
 * registered in onCreate rebroadcasts each status and, on CONNECTED, protects the tunnel socket,
 * builds the TUN interface and hands it to the tunnel. onRevoke and onDestroy release both, and
 * bound clients reach the service through ServiceBinder.
 */
package com.velvitor.vnn.service

import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import syvanex.odtunnel.Tunnel

class VnnService : VpnService() {

    companion object {
        /**
         * Action of the local broadcast; the tunnel status travels in it under the STATUS extra.
         */
        const val NOTIFICATION = "com.velvitor.vnn.service.receiver"
        const val COMMAND = "command"
        const val CMD_CONNECT = "connect"
        const val CMD_DISCONNECT = "disconnect"
        const val STATUS = "status"
        const val PARAM_HOST = "host"
        const val PARAM_PORT = "port"
        const val PARAM_INTERNAL = "internal"

        /**
         * Last connect parameters, shared across the process; they keep these defaults until the
         * first CMD_CONNECT.
         */
        var host = String()
        var port = 0
        var internal = true
    }

    /**
     * TUN descriptor from createAdapter; null until the first CONNECTED status, or when establish
     * fails.
     */
    var adapter: ParcelFileDescriptor? = null
    private val mBinder = ServiceBinder()
    private val mTunnel = Tunnel()

    override fun onBind(intent: Intent): IBinder? {
        println(">>>>>>>>>>>>> vnn.service.VnnService - onBind")
        // Pushes the current status to a newly bound client so it need not wait for the next
        // change.
        if (mTunnel.status() != null) {
            sentStatus(mTunnel.status())
        }

        return mBinder
    }

    override fun onRevoke() {
        println(">>>>>>>>>>>>> vnn.service.VnnService - onRevoke")
        // Android calls onRevoke when the VPN permission is withdrawn, so the tunnel and interface
        // are released here unless already disconnected.
        if (mTunnel.status() != Tunnel.STATUS.DISCONNECTED) {
            mTunnel.close()
            if (adapter != null) adapter!!.close()
        }
        super.onRevoke()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        println(">>>>>>>>>>>>> vnn.service.VnnService - onStartCommand")
        intent?.getStringExtra(COMMAND)?.also { command ->
            println(">>>>>>>>>>>>> vnn.service.VnnService - command $command")
            when (command) {
                CMD_CONNECT -> {
                    // The intent is non-null inside this chain; PARAM_HOST must be present, since
                    // a missing extra makes the !! below throw.
                    internal = intent!!.getBooleanExtra(PARAM_INTERNAL, true)
                    host = intent.getStringExtra(PARAM_HOST)!!
                    port = intent.getIntExtra(PARAM_PORT, 0)
                            mTunnel.connectSsl(host, port)
                }
                CMD_DISCONNECT -> {
                    mTunnel.close()
                    if (adapter != null) adapter!!.close()
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the redelivered
        // null intent is ignored by the ?. chain above.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        println(">>>>>>>>>>>>> vnn.service.VnnService - onCreate")
        // Gives Tunnel the app's private files directory before any tunnel call in this service.
        Tunnel.setDataPath(filesDir.absolutePath)
        // Starts the connectivity watcher; starting an already running service only delivers
        // another onStartCommand, not a second instance.
        startService(
                Intent(
                        applicationContext,
                        NetworkStateService::class.java
                )
        )
        mTunnel.setOnStatusChangedListener(object : Tunnel.onStatusChangedListener {
            override fun onStatusChanged(sender: Tunnel, status: Tunnel.STATUS) {
                sentStatus(status)
                if (Tunnel.STATUS.CONNECTED == status) {
                    // Excludes the tunnel's own socket from the VPN so its traffic is not routed
                    // back into the TUN interface that captures every route.
                    protect(mTunnel.connectionFd())
                    adapter = createAdapter()
                    // establish returns null when the app has not been prepared for VPN use; the
                    // tunnel is then closed and ERROR is broadcast.
                    if (adapter == null) {
                        Log.e("VnnService", "Error create TUN adapter.")
                        mTunnel.close()
                        sentStatus(Tunnel.STATUS.ERROR)
                    } else {
                        if (adapter != null) {
                            mTunnel.run(adapter!!)
                        }
                    }
                }
            }
        })
        startService(
                Intent(
                        applicationContext,
                        NetworkStateService::class.java
                )
        )
    }

    private fun sentStatus(status: Tunnel.STATUS) {
        println(">>>>>>>>>>>>> vnn.service.VnnService - sentStatus ${mTunnel.status()}")
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(NOTIFICATION)
                .apply {
                    // Receivers registered with LocalBroadcastManager for NOTIFICATION read the
                    // status from the STATUS extra.
                    putExtra(STATUS, status)
                })
    }

    override fun onDestroy() {
        println(">>>>>>>>>>>>> vnn.service.VnnService - onDestroy")
        // Receivers learn of the disconnect before the tunnel and descriptor are released.
        sentStatus(Tunnel.STATUS.DISCONNECTED)
        mTunnel.close()
        if (adapter != null) adapter!!.close()
        super.onDestroy()
    }

    private fun createAdapter(): ParcelFileDescriptor? {
        println(">>>>>>>>>>>>> vnn.service.VnnService - createAdapter")
        val builder = Builder()

        try {
            builder.setMtu(1460)
            builder.setSession("VelviTor VNN")
            builder.addDnsServer("8.8.8.8")
            builder.addAddress("10.20.254.254", 24)
            builder.addRoute("0.0.0.0", 0)
            builder.setConfigureIntent(null)

            // When internal is true, only the listed package is routed through the VPN; if that
            // package is missing, the exception is logged and the interface is still built for
            // every app.
            if (VnnService.internal) {
                try {
                    builder.addAllowedApplication("com.syvanex.test.velvitor")
                } catch (t: Throwable) {
                    Log.e("VnnService", "FAIL_TO_SET_ALLOWED_APP", t)
                }
            }
        } catch (e: Exception) {
            // A failing setter is only printed; establish still runs with whatever settings were
            // applied before it.
            e.printStackTrace()
        }

        return builder.establish()
    }

    /**
     * In-process binder: a client casts the returned IBinder to ServiceBinder and reads service to
     * call this instance directly.
     */
    inner class ServiceBinder : Binder() {
        val service: VnnService
            get() = this@VnnService
    }
}
