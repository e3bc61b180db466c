/*
 * Actions a payment screen exposes to its parts: sign-in, balance and product loading, purchase
 * and certificate flows, subscription cancelling, and showing an alert dialog that is returned to
 * the caller.
 */
package com.velvitor.payment

import android.support.v7.app.AlertDialog
import com.android.billingclient.api.Purchase
import com.talmeria.transport.FirebaseTransportService

interface IPayPlayUiEvent {

    fun onSignInEvent()
    fun getBalance()
    fun onLoadProductEvent(type: FirebaseTransportService.ProductType)
    fun showAlertDialog(title: String, message: String?): AlertDialog
    fun onStartPurchaseFlowEvent(code: String, productId: String, purchaseType: PurchaseType)
    fun onGetWalletAddress(productId: String)

    fun onStartGetCertificateFlowEvent(item: Purchase?)
    fun onStartGetFixCertificateFlowEvent(item: Purchase?)
    fun onCancelSubscriptionEvent()
}
