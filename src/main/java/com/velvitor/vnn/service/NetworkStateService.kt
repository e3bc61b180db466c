/*
 * Watches device connectivity from a started service, turns connection changes into commands for
 * VnnService and publishes a shared connected flag. onCreate subscribes to ReactiveNetwork's
 * connectivity stream on the io scheduler. The stream keeps only CONNECTED or DISCONNECTED events
 * on Wi-Fi or mobile networks and delivers them to a consumer on the main thread. When
 * VnnClient.isNeedReconnect is true, a CONNECTED event starts VnnService with CMD_CONNECT and the
 * host, port and internal values cached in VnnService's companion, and a DISCONNECTED event sends
 * CMD_DISCONNECT. The subscription lives in a CompositeDisposable that onDestroy disposes, so
 * events stop once the service is destroyed.
 */
package com.velvitor.vnn.service

import android.app.Service
import android.arch.lifecycle.MutableLiveData
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.IBinder
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity
import com.github.pwittchen.reactivenetwork.library.rx2.ConnectivityPredicate
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.velvitor.vnn.client.VnnClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class NetworkStateService : Service() {

    /**
     * Holds the single connectivity subscription made in onCreate; once onDestroy disposes it, any
     * later add would be disposed immediately.
     */
    private val container = CompositeDisposable()

    companion object {
        // Process-wide flag that observers can watch; it stays null until the first event handled
        // while reconnect is needed, and is only written from the main thread, as LiveData's value
        // setter requires.
        val networkConnected by lazy { MutableLiveData<Boolean>()	}
    }

    /**
     * Started-only service: returning null means no client can bind to it.
     */
    override fun onBind(intent: Intent): IBinder? {
        println(">>>>>>>>>>>>> vnn.service.NetworkStateService - onBind")
        return null
    }

    override fun onDestroy() {
        println(">>>>>>>>>>>>> vnn.service.NetworkStateService - destroy")
        container.dispose()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        println(">>>>>>>>>>>>> vnn.service.NetworkStateService - onStartCommand")
        // Keeps the base Service restart behaviour; all work is set up in onCreate, so repeated
        // starts add nothing.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onCreate() {
        println(">>>>>>>>>>>>> vnn.service.NetworkStateService - onCreate")
        // Operator order matters: both filters run on the io thread, and observeOn comes before
        // subscribe so the consumer, and the LiveData write, run on the main thread.
        container.add(
            ReactiveNetwork.observeNetworkConnectivity(applicationContext)
                .subscribeOn(Schedulers.io())
                .filter(ConnectivityPredicate.hasState(NetworkInfo.State.CONNECTED, NetworkInfo.State.DISCONNECTED))
                    .filter(ConnectivityPredicate.hasType(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe (object: Consumer<Connectivity>{
                        override fun accept(connectivity: Connectivity?) {
                            println(">>>>>>>>>>>>> vnn.service.NetworkStateService isNeedReconnect? - ${VnnClient.isNeedReconnect}")
                            println(">>>>>>>>>>>>> vnn.service.NetworkStateService available - ${connectivity!!.available()} - ${connectivity?.state()}")
                            // Reconnect or drop the tunnel to follow network changes
                            if(VnnClient.isNeedReconnect)
                                // Upstream filtering lets only CONNECTED and DISCONNECTED through,
                                // so the empty else branch is not reached by filtered events.
                                when(connectivity?.state()){
                                    NetworkInfo.State.CONNECTED -> {
                                        // Replays the last connect parameters that VnnService
                                        // stored in its companion; if no CMD_CONNECT has run yet
                                        // in this process, host is the empty default and port is
                                        // 0.
                                        applicationContext.startService(
                                            Intent(
                                                applicationContext,
                                                VnnService::class.java
                                            ).apply {
                                                putExtras(Bundle().apply {
                                                    putString(
                                                        VnnService.COMMAND,
                                                        VnnService.CMD_CONNECT
                                                    )
                                                    putString(VnnService.PARAM_HOST, VnnService.host)
                                                    putInt(VnnService.PARAM_PORT, VnnService.port)
                                                    putBoolean(VnnService.PARAM_INTERNAL, VnnService.internal)
                                                })
                                            })
                                            // Set as soon as the command is queued, not when the
                                            // tunnel reports CONNECTED; startService only delivers
                                            // the intent asynchronously.
                                            networkConnected.value = true
                                    }
                                    NetworkInfo.State.DISCONNECTED ->{
                                        applicationContext.startService(
                                            Intent(
                                                applicationContext,
                                                VnnService::class.java
                                            ).apply {
                                                putExtras(Bundle().apply {
                                                    putString(
                                                        VnnService.COMMAND,
                                                        VnnService.CMD_DISCONNECT
                                                    )
                                                })
                                            })
                                        // Likewise set when the disconnect command is queued,
                                        // before the tunnel has actually closed.
                                        networkConnected.value = false
                                    }
                                    else -> {}
                                }
                    }
                })
        )
    }
}
