/*
 * Reports a PKIService operation that returns no data. PKIService.OK calls onSuccess on the given
 * Callback, and any other result code passes the bundle's "errorMessage" string to onError.
 */
package com.example.security.service.receiver

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import com.example.security.service.PKIService

class OperationCompleteReceiver(
    handler: Handler,
    private val receiver: Callback
) : ResultReceiver(handler) {

    interface Callback {
        fun onSuccess()

        fun onError(error: String)
    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        if (resultCode == PKIService.OK) {
            receiver.onSuccess()
        } else {
            receiver.onError(resultData.getString("errorMessage"))
        }
    }

}
