/*
 * Relays a PKIService private-key request to the given Callback. On PKIService.OK the "privateKey"
 * string from the result bundle goes to onSuccess, and any other code sends the "errorMessage"
 * string to onError.
 */
package com.example.security.service.receiver

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import com.example.security.service.PKIService

class PrivateKeyReceiver(
    handler: Handler,
    private val receiver: Callback
) : ResultReceiver(handler) {

    interface Callback {
        fun onSuccess(privateKey: String)

        fun onError(error: String)
    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        if (resultCode == PKIService.OK) {
            val privateKey = resultData.getString("privateKey")
            receiver.onSuccess(privateKey)
        } else {
            receiver.onError(resultData.getString("errorMessage"))
        }
    }
}
