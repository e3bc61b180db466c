/*
 * Relays a PKIService subscription-certificate request to the given Callback. On success it turns
 * the Base64 text in the result bundle into an X509Certificate, or into null when the text is
 * empty. On failure it forwards the error message.
 */
package com.example.security.service.receiver

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.util.Base64
import com.example.security.service.PKIService

import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

class SubCertReceiver(handler: Handler, private val receiver: Callback) : ResultReceiver(handler) {

    interface Callback {
        fun onSuccess(subsCert: X509Certificate?)

        fun onError(error: String)
    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        if (resultCode == PKIService.OK) {

            val subCert = resultData.getString("subCert")

            // An empty string is passed on as null without parsing. Callers such as the home-item
            // handler in ApplicationActivity treat null as having no subscription certificate.
            if (subCert.isEmpty()) {
                receiver.onSuccess(null)
            } else {

                // The decoded bytes are parsed as one certificate by the platform's X.509
                // CertificateFactory.
                val certFactory = CertificateFactory.getInstance("X.509")
                val subsCert =
                    certFactory.generateCertificate(ByteArrayInputStream(Base64.decode(subCert, Base64.NO_WRAP))) as X509Certificate

                receiver.onSuccess(subsCert)
            }

        } else {
            receiver.onError(resultData.getString("errorMessage"))
        }
    }

}
