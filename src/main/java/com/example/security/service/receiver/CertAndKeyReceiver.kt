/*
 * Relays a PKIService result to the Callback given at construction, on the thread of the given
 * Handler. A success code yields the private key and the certificate chain, and any other code
 * yields the error message.
 */
package com.example.security.service.receiver

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import com.example.security.service.PKIService

class CertAndKeyReceiver(
    handler: Handler,
    private val receiver: Callback
) : ResultReceiver(handler) {

    interface Callback {
        fun onSuccess(
            privateKey: String,
            certChain: Array<String>
        )

        fun onError(error: String)
    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        if (resultCode == PKIService.OK) {
            resultData.run {
                // The keys "privateKey" and "certChain" must match the keys the sending side puts
                // into the result bundle.
                val pkey = getString("privateKey")
                val certChain = getStringArray("certChain")
                receiver.onSuccess(pkey, certChain)
            }

        } else {
            receiver.onError(resultData.getString("errorMessage"))
        }
    }
}
