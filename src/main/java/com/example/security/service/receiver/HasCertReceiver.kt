/*
 * Relays a has-certificate result to the given Callback. Result code 0 yields the hasCert flag, a
 * certificate date and, when the flag is set, the certificate. Any other code forwards the error
 * message.
 */
package com.example.security.service.receiver

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

import java.security.cert.X509Certificate
import java.util.Date

class HasCertReceiver(
    handler: Handler,
    private val receiver: Callback
) : ResultReceiver(handler) {

    interface Callback {
        fun onSuccess(data: Boolean, date: Date, cert: X509Certificate?)

        fun onError(error: String)
    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        if (resultCode == 0) {
            resultData.run {
                val date = getSerializable("certDate")
                val status = getBoolean("hasCert")

                // The certificate is read only when hasCert is true, so a false flag reaches
                // onSuccess with a null cert.
                val cert =
                    if (status) getSerializable("cert") as X509Certificate else null

                // Falls back to the current date when none was sent
                receiver.onSuccess(status, date as Date? ?: Date(), cert)
            }

        } else {
            receiver.onError(resultData.getString("errorMessage"))
        }
    }
}
