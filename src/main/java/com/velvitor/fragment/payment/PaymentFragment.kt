/*
 * Builds the payment screen from LiveData held in activity-scoped view models and redraws each
 * section whenever its data changes. Every user action goes back to the hosting activity through
 * IPayPlayUiEvent or IGoogleSignInRequestListener, so the activity must implement both. When the
 * view is created, the fragment seeds the subscription value from the PKI store, asks the activity
 * to load store and agreement products and the balance, and loads coin products only in wallet
 * mode. Each product row shows a different state and button depending on whether the product has a
 * purchase, has store details, or has neither.
 */
package com.velvitor.fragment.payment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.example.security.service.PKIService
import com.example.security.service.receiver.SubCertReceiver
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.lanravex.core.coins.Value
import com.syvanex.test.velvitor.BillingManager
import com.syvanex.test.velvitor.PurchaseData
import com.talmeria.messenger.ChatContext
import com.talmeria.transport.FirebaseTransportService
import com.velvitor.Mode
import com.velvitor.R
import com.velvitor.VelviTorApplication
import com.velvitor.fragment.payment.viewmodel.ValidSubscriptionDataViewModel
import com.velvitor.navigation.NavigationState
import com.velvitor.payment.CoinProductHelper
import com.velvitor.payment.IGoogleSignInRequestListener
import com.velvitor.payment.IPayPlayUiEvent
import com.velvitor.payment.ProductHelper
import com.velvitor.payment.PurchaseType
import com.velvitor.payment.viewmodel.BalanceViewModel
import com.velvitor.payment.viewmodel.GoogleSignInAccountViewModel
import com.velvitor.payment.viewmodel.MfcFixPriceViewModel
import com.velvitor.payment.viewmodel.SkuDataViewModel

import java.security.cert.X509Certificate
import java.text.DateFormat

/**
 * The payment tab: subscription state, products of the store with their purchase state, balance
 * and fixed price, and the Google account. The activity runs every action as IPayPlayUiEvent.
 */
class PaymentFragment : Fragment() {

    /**
     * Set in onViewCreated; any click handler that runs before that would throw, because the
     * property is still uninitialised.
     */
    private lateinit var ui: IPayPlayUiEvent

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.payment_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast fails with ClassCastException if the host activity does not implement
        // IPayPlayUiEvent.
        val activity = activity!!
        ui = activity as IPayPlayUiEvent

        // The view models come from the activity, not the fragment, so they outlive this view and
        // are shared with any other code that gets them from the same activity.
        val skuModel = ViewModelProviders.of(activity).get(SkuDataViewModel::class.java)
        // Each emission rebuilds the whole store product list from scratch.
        skuModel.skuDataPayPlay.observe(this, Observer<Map<String, ProductHelper.Companion.SkuData>> {
            showProducts(view.findViewById(R.id.payment_store_products), it, PurchaseType.GOOGLE)
        })
        skuModel.skuDataFix.observe(this, Observer<Map<String, ProductHelper.Companion.SkuData>> {
            showProducts(view.findViewById(R.id.payment_fix_products), it, PurchaseType.FIX)
        })

        // The same LiveData instance is observed here and written below by the PKI callback, so
        // the store's answer reaches the UI through the observer.
        val subscription = ViewModelProviders.of(activity).get(ValidSubscriptionDataViewModel::class.java).data
        // A null certificate means no subscription: the text says so and the cancel button is
        // hidden. Otherwise the certificate's notAfter date is shown in the default locale format.
        subscription.observe(this, Observer<X509Certificate?> { cert ->
            view.findViewById<TextView>(R.id.payment_subscription).text = if (cert == null) getString(R.string.payment_subscription_none)
            else getString(R.string.payment_subscription_valid, DateFormat.getDateInstance().format(cert.notAfter))
            view.findViewById<View>(R.id.payment_cancel_subscription).visibility = if (cert == null) View.GONE else View.VISIBLE
        })
        ViewModelProviders.of(activity).get(BalanceViewModel::class.java).balance.observe(this, Observer<Value> {
            view.findViewById<TextView>(R.id.payment_balance).text = getString(R.string.payment_balance, it?.toPlainString())
        })
        ViewModelProviders.of(activity).get(MfcFixPriceViewModel::class.java).price.observe(this, Observer<Value> {
            view.findViewById<TextView>(R.id.payment_fix_price).text = getString(R.string.payment_fix_price, it?.toPlainString())
        })
        ViewModelProviders.of(activity).get(GoogleSignInAccountViewModel::class.java).account.observe(this, Observer<GoogleSignInAccount> {
            // Shows the email when the account has one, and the account id otherwise.
            view.findViewById<TextView>(R.id.payment_account).text = if (it == null) getString(R.string.payment_account_none)
            else getString(R.string.payment_account, it.email ?: it.id)
        })

        view.findViewById<Button>(R.id.payment_cancel_subscription).setOnClickListener { ui.onCancelSubscriptionEvent() }
        view.findViewById<Button>(R.id.payment_account_request).setOnClickListener {
            (activity as IGoogleSignInRequestListener).onAccountRequestEvent()
        }
        // No purchase is passed, so the activity handles this as a restore with no particular
        // product.
        view.findViewById<Button>(R.id.payment_restore).setOnClickListener { ui.onStartGetCertificateFlowEvent(null) }

        // The subscription shown is the one in the PKI store.
        PKIService.getSubCert(activity, object : SubCertReceiver.Callback {
            override fun onSuccess(subsCert: X509Certificate?) {
                // Writes to the LiveData observed above. An error leaves the previous value in
                // place.
                subscription.value = subsCert
            }

            override fun onError(error: String) {
            }
        })
        // Product loading goes through the activity, and the lists fill in later through the
        // SkuDataViewModel observers.
        ui.onLoadProductEvent(FirebaseTransportService.ProductType.STORE)
        ui.onLoadProductEvent(FirebaseTransportService.ProductType.AGREEMENT)
        ui.getBalance()
        loadCoinProducts(view)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only on first creation, so returning to this tab records
        // PAYMENT again.
        NavigationState.putState(NavigationState.State.PAYMENT)
    }

    /**
     * Clears the list and adds one row per SKU. A null map leaves the list empty. The purchase
     * type only decides which certificate flow a bought product's button starts.
     */
    private fun showProducts(list: LinearLayout, data: Map<String, ProductHelper.Companion.SkuData>?, type: PurchaseType) {
        list.removeAllViews()
        // Only the map's values are used; the keys play no part in the rows.
        data?.values?.forEach { sku ->
            // Products the store has no details for are listed, but can't be bought.
            val detail: PurchaseData? = try {
                sku.productDetail
            } catch (e: UninitializedPropertyAccessException) {
                null
            }
            val purchase: Purchase? = sku.purchase
            val row = addRow(list, detail, sku.product.productId)
            val state = row.findViewById<TextView>(R.id.payment_product_state)
            val button = row.findViewById<Button>(R.id.payment_product_button)
            // The cases are checked in order, so a product with a purchase always offers the
            // certificate, even when store details exist.
            when {
                purchase != null -> {
                    state.setText(R.string.payment_bought)
                    button.setText(R.string.payment_get_certificate)
                    button.setOnClickListener {
                        // FIX purchases go through the fixed-price certificate flow; any other
                        // type uses the ordinary one.
                        if (type == PurchaseType.FIX) ui.onStartGetFixCertificateFlowEvent(purchase)
                        else ui.onStartGetCertificateFlowEvent(purchase)
                    }
                }
                detail != null -> {
                    button.setText(R.string.payment_buy)
                    // The detail's type code and product id are passed along with this list's
                    // purchase type, so the activity knows which flow will activate the result.
                    button.setOnClickListener { ui.onStartPurchaseFlowEvent(detail.type.code, detail.productId, type) }
                }
                else -> {
                    // With neither a purchase nor store details, the row is shown without a
                    // button.
                    state.setText(R.string.sku_not_available)
                    button.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Inflates a product row, fills in its title and details, and appends it to the list. The row
     * is returned so the caller can set its state and button. With no detail, the title is the raw
     * product id, for example "coin_1", and the details text is empty.
     */
    private fun addRow(list: LinearLayout, detail: PurchaseData?, productId: String): View {
        val row = layoutInflater.inflate(R.layout.payment_product_item, list, false)
        row.findViewById<TextView>(R.id.payment_product_title).text = detail?.displayTitle ?: productId
        row.findViewById<TextView>(R.id.payment_product_details).text =
                if (detail == null) "" else detail.price + "\n" + detail.description
        list.addView(row)
        return row
    }

    /**
     * Products paid with coins exist only with a wallet: their state is what the wallet bought.
     */
    private fun loadCoinProducts(view: View) {
        val app = activity!!.application as VelviTorApplication
        val walletKey = ChatContext.getUsername(app)
        // Returns early, showing nothing, unless the app is in WALLET mode and the username is not
        // the literal "unknown".
        if (app.mode != Mode.WALLET || walletKey == "unknown") {
            return
        }
        // The billing listener ignores every update; here the BillingManager is used only through
        // the helper's loading.
        val helper = CoinProductHelper(app, BillingManager(activity, { _, _ -> }), object : CoinProductHelper.Companion.ICompleteListener {
            override fun onComplete(data: HashMap<CoinProductHelper.Companion.SkuData, String>) {
                // The result can arrive after the fragment has been detached; touching resources
                // or the activity then would fail, so the callback does nothing.
                if (!isAdded) return
                val list = view.findViewById<LinearLayout>(R.id.payment_coin_products)
                // The coin section header is made visible only once data has arrived.
                view.findViewById<View>(R.id.payment_coin_title).visibility = View.VISIBLE
                list.removeAllViews()
                data.forEach { (sku, state) ->
                    val row = addRow(list, sku.productDetail, sku.product.productId)
                    row.findViewById<TextView>(R.id.payment_product_state).setText(
                            if (state == "BOUGHT") R.string.payment_coin_bought else R.string.payment_coin_await)
                    val button = row.findViewById<Button>(R.id.payment_product_button)
                    button.setText(R.string.payment_wallet_address)
                    // Asks the activity for the wallet address of this coin product.
                    button.setOnClickListener { ui.onGetWalletAddress(sku.product.productId) }
                }
            }

            override fun onError(message: String) {
                if (isAdded) ui.showAlertDialog(getString(R.string.payment_error), message)
            }
        })
        // The wallet key is set before load is called, so the loading can use it.
        helper.walletKey = walletKey
        helper.load(BillingClient.SkuType.INAPP, FirebaseTransportService.ProductType.COIN)
    }
}
