/*
 * Registers this device as a node with a remote transport service and stores the certificates it
 * returns, and shows failures in a dialog. registerNodeRequest runs a chain of asynchronous calls:
 * it fetches the public key, sends it with the accounts, and on an "OK" reply saves the root,
 * registered and optional subscription certificates one after another. Each step starts only from
 * the previous step's success callback. A failure at any step goes straight to the caller's
 * onError, and the chain stops there.
 */
package com.velvitor.fragment

import android.content.Context
import android.support.v4.app.Fragment

import com.example.security.service.PKIService
import com.example.security.service.receiver.OperationCompleteReceiver
import com.example.security.service.receiver.PublicKeyReceiver
import com.velvitor.R
import com.talmeria.transport.FirebaseTransportService
import com.talmeria.transport.TransportService
import com.talmeria.transport.entity.RegisterNode
import com.lanravex.wallet.ui.DialogBuilder

/**
 * Abstract, so concrete registration screens extend it to reuse the request chain and the error
 * dialog.
 */
abstract class ARegisterFragment : Fragment() {
    internal fun registerNodeRequest(
        context: Context,
        googleAccount: String?,
        walletAccount: String?,
        createNew: Boolean,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // The key is fetched before anything else because registerNode sends it along with the
        // account names.
        PKIService.getPublicKey(context, object : PublicKeyReceiver.Callback {
            override fun onSuccess(publicKey: String) {
                FirebaseTransportService.registerNode(context,
                    googleAccount,
                    walletAccount,
                    publicKey,
                    createNew,
                    object : TransportService.DataCallbackAsync<RegisterNode> {
                        override fun onDataReceived(data: RegisterNode) {
                            if (data.state == "OK") {
                                // The root certificate is stored before the registered
                                // certificate. The nesting of callbacks is what keeps this order,
                                // so moving a call outside its parent's onSuccess would let the
                                // two writes race.
                                PKIService.setRootCert(context, data.rootCert, object : OperationCompleteReceiver.Callback {
                                    override fun onSuccess() {
                                        PKIService.setRegisteredCert(context, data.registeredCert, object : OperationCompleteReceiver.Callback {
                                            override fun onSuccess() {
                                                // A reply without a subscription certificate ends
                                                // the chain with success right after the registered
                                                // certificate. When one is present, it is wrapped in
                                                // a one-element array.
                                                if (data.subCert != null) {
                                                    PKIService.setSubscriptionCert(context, arrayOf(data.subCert), object : OperationCompleteReceiver.Callback {
                                                        override fun onSuccess() {
                                                            onSuccess()
                                                        }
                                                        override fun onError(error: String) {
                                                            onError(error)
                                                        }
                                                    })
                                                } else {
                                                    onSuccess()
                                                }
                                            }
                                            override fun onError(error: String) {
                                                onError(error)
                                            }
                                        })
                                    }
                                    override fun onError(error: String) {
                                        onError(error)
                                    }
                                })
                            } else onSuccess()
                        }
                        override fun onError(message: String) {
                            onError(message)
                        }
                    })
            }
            override fun onError(error: String) {
                onError(error)
            }
        })
    }

    fun showError(message: String) {
        // When the fragment is detached, activity is null and no dialog is shown.
        activity?.let { activity ->
            val builder = DialogBuilder(activity)
            // The OK button only dismisses the dialog.
            builder.setPositiveButton(R.string.button_ok) { _, _ -> }
            // Known service codes map to fixed messages, so "NOT_REGISTERED" shows its set text.
            // Any other string, such as a raw error from a callback, is shown exactly as received.
            when (message) {
                "ALREADY_REGISTERED" -> {
                    builder.setMessage("Аккаунт уже зарегистрирован.")
                }
                "INVALID_REQUEST" -> {
                    builder.setMessage("Некорректный запрос.")
                }
                "NO_ACCOUNTS_PROVIDED" -> {
                    builder.setMessage("Аккаунт не найден.")
                }
                "NOT_REGISTERED" -> {
                    builder.setMessage("Аккаунт не зарегистрирован.")
                }
                else -> builder.setMessage(message)
            }
            builder.create().show()
        }
    }
}
