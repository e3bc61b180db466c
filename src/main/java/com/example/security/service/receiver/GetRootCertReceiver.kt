/*
 * Relays a PKIService result to the given Callback. On success it unpacks the root X509Certificate
 * from the bundle, and on any other code it forwards the bundle's error message.
 */
package com.example.security.service.receiver

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import com.example.security.service.PKIService

import java.security.cert.X509Certificate

class GetRootCertReceiver(handler: Handler, private val receiver: Callback) : ResultReceiver(handler) {

    interface Callback {
        fun onSuccess(rootCert: X509Certificate)

        fun onError(error: String)
    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        if (resultCode == PKIService.OK) {

            // A missing or null "rootCert" entry is reported through onError, so this path never
            // passes null to onSuccess.
            val rootCert =
                resultData.getSerializable("rootCert") as X509Certificate?
                    ?: return receiver.onError("Root cert not found.")

            receiver.onSuccess(rootCert)

        } else {
            receiver.onError(resultData.getString("errorMessage"))
        }
    }

}
