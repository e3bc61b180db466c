/*
 * Fetches configuration, version, server choice and subscription activation from a Firebase
 * Realtime Database and hands every outcome to a callback asynchronously. Config and version are
 * each read once from a fixed top-level node. Server lookups and activations write a request node
 * at requests/<instance id>/<TYPE>:<n>, listen on it for a reply, and race that listener against a
 * Timer. A per-call AtomicBoolean ensures that the first of reply, cancellation or timeout to
 * claim it is the one that proceeds. When getServer times out, it falls back to the server in the
 * config, then to the caller's default.
 */
package com.talmeria.transport

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import com.talmeria.transport.entity.Config
import com.talmeria.transport.entity.LogRecord
import com.talmeria.transport.entity.Request
import com.talmeria.transport.entity.Server
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Level
import java.util.logging.Logger

// Set once the Firebase database has been set up
var isInitialized: Boolean = false

class FirebaseTransport(val context: Context) : TransportService {

    val log: Logger = Logger.getLogger(FirebaseTransport::class.java.name)!!

    companion object {
        const val CONFIG = "config"
        const val REQUESTS = "requests"
        const val VERSION = "version"
        const val LOGS = "logs"
    }

    /**
     * Only the first instance created in the process triggers FirebaseHelper.getDatabase here,
     * because isInitialized is top-level and is never reset.
     */
    init {
        if (!isInitialized) {
            FirebaseHelper.getDatabase(this.context)
            isInitialized = true
        }
    }

    /**
     * Returns the token FirebaseInstanceId issues for the named FirebaseApp, or a new random UUID
     * if the token is null; the UUID is not kept, so two calls made before a token exists produce
     * different ids and therefore different request paths.
     */
    override fun getInstanceId(): String {
        val firebaseApp = FirebaseApp.getInstance("velvitor-prod")
        val velvitorInstanceId = FirebaseInstanceId.getInstance(firebaseApp).getToken()
        return velvitorInstanceId ?: UUID.randomUUID().toString()
    }

    /**
     * Get Config
     */
    override fun getConfig(callback: TransportService.DataCallbackAsync<in Config?>) {
        // Reads the config node once; a missing or unmappable node reaches the callback as a null
        // Config, and only a cancelled read goes to onError.
        val configRef = FirebaseHelper.getDatabase(this.context).child(CONFIG)
        configRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val serverConfig = dataSnapshot.getValue(Config::class.java)
                callback.onDataReceived(serverConfig)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                callback.onError(databaseError.message)
            }
        })
    }

    /**
     * Get Version
     */
    override fun getVersion(callback: TransportService.DataCallbackAsync<in String>) {
        FirebaseHelper.getDatabase(this.context).child(VERSION).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The version node is read as a Long and passed on as text, so a stored 42 arrives
                // as "42".
                callback.onDataReceived(dataSnapshot.getValue(Long::class.java).toString())
            }

            override fun onCancelled(databaseError: DatabaseError) {
                callback.onError(databaseError.message)
            }
        })
    }

    /**
     * Shared by getServer and activateSubscription so each request in this instance gets its own
     * key, e.g. GET_SERVER:0 followed by ACTIVATE_SUBSCRIPTION:1; it restarts at 0 for each new
     * instance.
     */
    var requestIndex = 0

    /**
     * Get Server; on timeout falls back to the config's server, then to defaultServer
     */
    override fun getServer(callback: TransportService.DataCallbackAsync<in Server>, timeout: Int, defaultServer: Server) {
        // Whichever of reply, cancellation or first timeout flips this first wins, and getAndSet
        // stops the others from also invoking the callback.
        val loaded = AtomicBoolean(false)
        val requestKey = requestIndex++
        val reqRef = FirebaseHelper.getDatabase(this.context).child(REQUESTS).child(this.getInstanceId()).child(Request.Type.GET_SERVER.name + ":" + requestKey)

        val requestListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A snapshot without children, such as the request marker written below, is
                // ignored, so only a structured reply is parsed as a Server.
                if (dataSnapshot.hasChildren() && !loaded.get()) {
                    try {
                        val serverData = dataSnapshot.getValue(Server::class.java)
                        if (serverData != null) {
                            log.log(Level.INFO, "response received: $serverData")
                            if (!loaded.getAndSet(true)) {
                                log.log(Level.INFO, "response callback: $serverData")
                                callback.onDataReceived(serverData)
                            }
                        }
                    } catch (e: Exception) {
                        log.log(Level.SEVERE, "exception response processing", e)
                        callback.onError(e.localizedMessage)
                    } finally {
                        // Runs after any snapshot with children, whether it parsed, came back null
                        // or threw, so at most one such snapshot is handled.
                        reqRef.removeEventListener(this)
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                log.log(Level.SEVERE, "cancelled: $databaseError")
                if (!loaded.getAndSet(true)) {
                    reqRef.removeEventListener(this)
                    callback.onError(databaseError.message)
                }
            }
        }

        // The listener is attached before the request is written so a fast reply cannot be missed.
        reqRef.addValueEventListener(requestListener)
        reqRef.setValue(Request.Value.NEW_REQUEST)

        // Stage one: if nothing has answered within timeout milliseconds, stop listening and ask
        // for the config, using its server or defaultServer when the config or its server is null.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                if (!loaded.getAndSet(true)) {
                    reqRef.removeEventListener(requestListener)
                    //server from config
                    val configLoaded = AtomicBoolean(false)
                    // A second flag races the config read against a second timer, so after stage
                    // one the callback receives just one of config server, config error or
                    // defaultServer.
                    this@FirebaseTransport.getConfig(object : TransportService.DataCallbackAsync<Config?> {
                        override fun onDataReceived(data: Config?) {
                            log.log(Level.WARNING, "config received: $data")
                            if (!configLoaded.getAndSet(true)) {
                                log.log(Level.WARNING, "config callback: $data")
                                callback.onDataReceived(data?.server ?: defaultServer)
                            }
                        }

                        override fun onError(message: String) {
                            if (!configLoaded.getAndSet(true)) {
                                log.log(Level.SEVERE, "receive config: $message")
                                callback.onError(message)
                            }
                        }
                    })
                    //default server on timeout
                    Timer().schedule(object : TimerTask() {
                        // Fires timeout milliseconds after stage one, so with timeout 3000 the
                        // default server can arrive about 6000 ms after the call.
                        override fun run() {
                            if (!configLoaded.getAndSet(true)) {
                                log.log(Level.WARNING, "callback default")
                                callback.onDataReceived(defaultServer)
                            }
                        }
                    }, timeout.toLong())
                }
            }
        }, timeout.toLong())
    }

    override fun sendLog(logRecord: LogRecord, callback: TransportService.DataCallbackAsync<in Void>) {
    }

    /**
     * Writes token, key and provider under the request's NEW_REQUEST child and waits for a DONE
     * child holding the result string; on timeout this reports an error rather than falling back.
     */
    override fun activateSubscription(token: String, publicKey: String, tokenProvider: String, timeout: Int, callback: TransportService.DataCallbackAsync<in String>) {
        val loaded = AtomicBoolean(false)

        val requestKey = requestIndex++
        val reqRef = FirebaseHelper.getDatabase(this.context).child(REQUESTS)
         .child(getInstanceId()).child("${Request.Type.ACTIVATE_SUBSCRIPTION.name}:$requestKey")
        val requestListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                this@FirebaseTransport.log.log(Level.SEVERE, "onDataChange")
                if (dataSnapshot.hasChildren() && !loaded.get()) {
                    // Only a DONE child ends the request successfully, and its string value is
                    // what the callback receives.
                    if (dataSnapshot.hasChild(Request.Value.DONE.name)) {
                        try {
                            val result = dataSnapshot.child(Request.Value.DONE.name).getValue(String::class.java)
                            log.log(Level.SEVERE, "dataSnapshot.value:" + dataSnapshot.child(Request.Value.DONE.name).getValue())
                            log.log(Level.SEVERE, "let: " + result)

                            log.log(Level.INFO, "response received: $result")
                            if (!loaded.getAndSet(true)) {
                                log.log(Level.INFO, "response callback: $result")
                                callback.onDataReceived(result!!)
                            }
                        } catch (e: Exception) {
                            log.log(Level.SEVERE, "exception response processing", e)
                            callback.onError(e.localizedMessage)
                        } finally {
                            reqRef.removeEventListener(this)
                        }
                    } else if (dataSnapshot.hasChild(Request.Value.ERROR.name) || dataSnapshot.hasChild(Request.Value.NEW_REQUEST.name)){

                    }else {
                        //пришло какое то другое сообщение
                        callback.onError("${this@FirebaseTransport.javaClass.name}: Format message not supported.")
                        // A child other than DONE, ERROR or NEW_REQUEST is reported as unsupported
                        // and listening stops, while ERROR or NEW_REQUEST leave the listener
                        // attached, so those cases end only by cancellation or timeout.
                        reqRef.removeEventListener(this)
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                log.log(Level.SEVERE, "cancelled: $databaseError")
                if (!loaded.getAndSet(true)) {
                    reqRef.removeEventListener(this)
                    callback.onError(databaseError.message)
                }
            }
        }

        val subscriptionData = HashMap<String, String>()
        subscriptionData["token"] = token
        subscriptionData["key"] = publicKey
        subscriptionData["provider"] = tokenProvider

        reqRef.addValueEventListener(requestListener)
        // Because the data sits under a NEW_REQUEST child, the node always has children, which is
        // why the listener tells states apart by child name rather than by hasChildren.
        reqRef.child(Request.Value.NEW_REQUEST.name).setValue(subscriptionData)

        Timer().schedule(object : TimerTask() {
            override fun run() {
                if (!loaded.getAndSet(true)) {
                    reqRef.removeEventListener(requestListener)
                    callback.onError("Activate subscription: Time out.")
                }
            }
        }, timeout.toLong())
    }

}
