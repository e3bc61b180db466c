/*
 * Turns in-app purchases into subscription certificates through the transport service and stores
 * them with PKIService. Every server call first fetches the device public key with publicKey, and
 * FIX and coin flows also need a product wallet address from walletAddress, which reads the local
 * database before it asks the server. Every successful flow ends in storeCertificate, which saves
 * the certificate, publishes it in ValidSubscriptionDataViewModel and consumes any store purchase.
 * Any error in any step is shown as an alert through the activity. The purchase type of the last
 * started flow is kept in one field and read when the store reports back.
 */
package com.velvitor.payment

import android.arch.lifecycle.ViewModelProviders
import android.preference.PreferenceManager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.example.security.service.PKIService
import com.example.security.service.receiver.OperationCompleteReceiver
import com.example.security.service.receiver.PublicKeyReceiver
import com.example.security.service.receiver.SubCertReceiver
import com.syvanex.test.velvitor.BillingManager
import com.talmeria.messenger.room.database.DatabaseHolder
import com.talmeria.messenger.room.entity.WalletAddressRecord
import com.talmeria.transport.FirebaseTransportService
import com.talmeria.transport.TransportService
import com.talmeria.transport.entity.CoinCert
import com.talmeria.transport.entity.CoinSubscription
import com.talmeria.transport.entity.FixCert
import com.velvitor.ApplicationActivity
import com.velvitor.R
import com.velvitor.SIGN_IN
import com.velvitor.fragment.payment.viewmodel.ValidSubscriptionDataViewModel

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.security.cert.X509Certificate

/**
 * Purchases in the store and the certificates they pay for. A store purchase is activated on the
 * server with its token: GOOGLE purchases give a subscription certificate, FIX purchases also tie
 * the product's wallet address and fix the LanraVex price. A coin product is activated once its
 * wallet address is paid. Certificates go into the PKI store.
 */
class PayPlayManager private constructor(private val activity: ApplicationActivity) : PurchasesUpdatedListener {

    /**
     * The application context outlives the activity and is used for the service calls and string
     * lookups; the activity is still used for dialogs and view models.
     */
    private val context = activity.applicationContext
    /**
     * This object is the listener for purchase updates, so store results arrive in
     * onPurchasesUpdated.
     */
    private val billingManager = BillingManager(activity, this)
    private val googleSignInManager = GoogleSignInManager(context)
    /**
     * Holds the database subscriptions; they are cleared in onDestroy.
     */
    private val disposable = CompositeDisposable()

    /**
     * The flow of the purchase in progress, which decides how its result is activated.
     */
    private var purchaseType = PurchaseType.GOOGLE

    /**
     * Shows the product's address until the server says it is paid; then activates the coin
     * subscription and stores its certificate.
     */
    fun getWalletAddress(productId: String) {
        // The address comes from the local record if there is one. The server is still asked again
        // here, because only the fresh status shows whether the address has been paid.
        walletAddress(productId) { record ->
            publicKey { key ->
                FirebaseTransportService.requestWalletAddress(context, key, productId, object : TransportService.DataCallbackAsync<CoinSubscription> {
                    override fun onDataReceived(data: CoinSubscription) {
                        // Any status other than "PAID" shows the stored address again and stops,
                        // so the user can pay it and retry.
                        if (data.status != "PAID") {
                            activity.showAlertDialog(context.getString(R.string.payment_wallet_address), record.address)
                            return
                        }
                        FirebaseTransportService.activateCoinSubscription(context, key, productId, context.packageName, PROVIDER,
                                object : TransportService.DataCallbackAsync<CoinCert> {
                            override fun onDataReceived(data: CoinCert) {
                                // There is no store purchase to consume for a coin product, so
                                // none is passed.
                                storeCertificate(data.certificate, null)
                            }

                            override fun onError(message: String) {
                                showError(message)
                            }
                        })
                    }

                    override fun onError(message: String) {
                        showError(message)
                    }
                })
            }
        }
    }

    /**
     * The type is set before the store flow opens, because onPurchasesUpdated reads it when the
     * result comes back. A second flow started before the first returns overwrites it.
     */
    fun startPurchaseFlow(code: String, productId: String, type: PurchaseType) {
        purchaseType = type
        billingManager.startPurchaseFlow(code, activity, productId)
    }

    /**
     * With an OK response, every returned purchase goes through the flow chosen by purchaseType. A
     * cancel by the user is silent; any other code, or OK with a null list, is shown as a billing
     * error.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            purchases.forEach {
                if (purchaseType == PurchaseType.FIX) startGetFixCertificateFlow(it) else startGetCertificateFlow(it)
            }
        } else if (responseCode != BillingClient.BillingResponse.USER_CANCELED) {
            showError(context.getString(R.string.payment_billing_refused, responseCode))
        }
    }

    /**
     * Activates a store purchase. Without one, every purchase the store still holds is activated.
     */
    fun startGetCertificateFlow(item: Purchase?) {
        if (item == null) {
            // Each held in-app purchase goes back through this method, this time with a non-null
            // item.
            heldPurchases { startGetCertificateFlow(it) }
            return
        }
        publicKey { key ->
            FirebaseTransportService.activateSubscription(context, key, PROVIDER, item.sku, item.packageName,
                    item.purchaseToken, object : TransportService.DataCallbackAsync<String> {
                override fun onDataReceived(data: String) {
                    storeCertificate(data, item)
                }

                override fun onError(message: String) {
                    showError(message)
                }
            })
        }
    }

    /**
     * Same structure as the ordinary flow, with a wallet address for the SKU that must be known
     * first. The server returns a certificate and possibly a rate.
     */
    fun startGetFixCertificateFlow(item: Purchase?) {
        if (item == null) {
            heldPurchases { startGetFixCertificateFlow(it) }
            return
        }
        walletAddress(item.sku) { record ->
            publicKey { key ->
                FirebaseTransportService.activateFixSubscription(context, key, record.address, item.sku, item.purchaseToken,
                        item.packageName, PROVIDER, object : TransportService.DataCallbackAsync<FixCert> {
                    override fun onDataReceived(data: FixCert) {
                        // The rate is saved only when the server sends one; otherwise the
                        // previously stored fixed price stays.
                        data.rate?.let {
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(FIX_PRICE, it).apply()
                        }
                        // Balance is refreshed before the certificate is stored, because a
                        // fixed-price purchase changes it.
                        activity.getBalance()
                        storeCertificate(data.certificate, item)
                    }

                    override fun onError(message: String) {
                        showError(message)
                    }
                })
            }
        }
    }

    fun signIn() {
        googleSignInManager.signIn(activity, SIGN_IN)
    }

    /**
     * Clearing disposes pending database reads and writes, so their actions never run after the
     * activity is gone.
     */
    fun onDestroy() {
        disposable.clear()
        billingManager.remove()
    }

    /**
     * Runs the action on every in-app purchase the store still holds. An empty or null list is
     * shown as a "no purchases" error, so restoring with nothing to restore gives feedback.
     */
    private fun heldPurchases(action: (Purchase) -> Unit) {
        billingManager.queryPurchasedSku(BillingClient.SkuType.INAPP, object : BillingManager.ICompleteListener<List<Purchase>> {
            override fun onComplete(res: List<Purchase>?) {
                if (res.isNullOrEmpty()) {
                    showError(context.getString(R.string.payment_no_purchases))
                } else {
                    res.forEach(action)
                }
            }

            override fun onError(error: String?) {
                showError(error)
            }
        })
    }

    /**
     * The address the server gave for a product is kept, so the server is asked once per product.
     */
    private fun walletAddress(productId: String, action: (WalletAddressRecord) -> Unit) {
        // dao.read returning null makes the Maybe complete empty, which leads to the third branch.
        val dao = DatabaseHolder.database.walletAddressRecordDao
        // The database is read on the IO scheduler, and the result is delivered on the main
        // thread, where callbacks may touch the UI.
        disposable.add(Maybe.fromCallable<WalletAddressRecord> { dao.read(productId) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ action(it) }, { showError(it.message) }, {
                    // No local record: the server is asked for an address, which is stored before
                    // the action runs, so later calls find it locally.
                    publicKey { key ->
                        FirebaseTransportService.requestWalletAddress(context, key, productId, object : TransportService.DataCallbackAsync<CoinSubscription> {
                            override fun onDataReceived(data: CoinSubscription) {
                                val record = WalletAddressRecord()
                                record.productId = productId
                                record.address = data.address
                                record.status = data.status
                                // The insert runs on IO; if it fails the action is skipped and the
                                // error shown, so the action only ever gets a record that was
                                // saved.
                                disposable.add(Completable.fromAction { dao.insert(record) }
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe({ action(record) }, { showError(it.message) }))
                            }

                            override fun onError(message: String) {
                                showError(message)
                            }
                        })
                    }
                }))
    }

    /**
     * Every server call needs the device public key. A failure to get it ends the flow with an
     * alert, and the action never runs.
     */
    private fun publicKey(action: (String) -> Unit) {
        PKIService.getPublicKey(context, object : PublicKeyReceiver.Callback {
            override fun onSuccess(publicKey: String) {
                action(publicKey)
            }

            override fun onError(error: String) {
                showError(error)
            }
        })
    }

    /**
     * Stores the certificate, publishes it as the valid subscription and consumes the store
     * purchase, if any, so the product can be bought again.
     */
    private fun storeCertificate(certificate: String, item: Purchase?) {
        PKIService.setSubscriptionCert(context, arrayOf(certificate), object : OperationCompleteReceiver.Callback {
            override fun onSuccess() {
                // Consumption happens only after the certificate has been stored, so a failed
                // store leaves the purchase held and a later restore can try again. The consume
                // result is ignored.
                item?.let { billingManager.consumeSku(it.purchaseToken) { _, _ -> } }
                // The certificate is read back from the store rather than parsed from the string,
                // so what the UI shows is what PKIService actually holds.
                PKIService.getSubCert(context, object : SubCertReceiver.Callback {
                    override fun onSuccess(subsCert: X509Certificate?) {
                        ViewModelProviders.of(activity).get(ValidSubscriptionDataViewModel::class.java).data.value = subsCert
                        activity.showAlertDialog(context.getString(R.string.payment_certificate_title),
                                context.getString(R.string.payment_certificate_done))
                    }

                    override fun onError(error: String) {
                        showError(error)
                    }
                })
            }

            override fun onError(error: String) {
                showError(error)
            }
        })
    }

    private fun showError(message: String?) {
        activity.showAlertDialog(context.getString(R.string.payment_error), message)
    }

    companion object {
        private const val FIX_PRICE = "LanraVexFixPrice"
        /**
         * The provider name sent with every activation is the name of the GOOGLE account type.
         */
        private val PROVIDER = FirebaseTransportService.AccountType.GOOGLE.name

        /**
         * A new manager is created on every call, each with its own BillingManager and purchase
         * type.
         */
        fun getInstance(activity: ApplicationActivity): PayPlayManager {
            return PayPlayManager(activity)
        }
    }
}
