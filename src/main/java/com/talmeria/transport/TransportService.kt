/*
 * Defines the asynchronous transport contract, in which each data method returns at once and later
 * delivers a result or an error message through a DataCallbackAsync.
 */
package com.talmeria.transport

import com.talmeria.transport.entity.Config
import com.talmeria.transport.entity.LogRecord
import com.talmeria.transport.entity.Server

interface TransportService {

    /**
     * The in-projections on the methods below let a callback typed for a supertype of the
     * delivered entity be passed.
     */
    interface DataCallbackAsync<Entity> {
        fun onDataReceived(data: Entity)
        fun onError(message: String)

        companion object {
            const val RESULT = "result"
            const val MESSAGE = "message"
        }
    }

    fun getInstanceId(): String
    fun getConfig(callback: DataCallbackAsync<in Config?>)
    fun getVersion(callback: DataCallbackAsync<in String>)
    fun getServer(callback: DataCallbackAsync<in Server>, timeout: Int, defaultServer: Server)
    fun sendLog(logRecord: LogRecord, callback: DataCallbackAsync<in Void>)
    fun activateSubscription(token:String, publicKey:String, tokenProvider: String, timeout:Int, callback:DataCallbackAsync<in String>)

}
