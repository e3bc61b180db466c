/*
 * Tests the payment tab: store products, paid and unpaid purchases, subscription cancel, the
 * payment_fix_products product and the coin-paid product. Top-level helpers launch the app, tap
 * and pump, read the texts of the showing dialog and fetch the stored subscription certificate.
 * buySubscription combines them after replacing PlayStore.payments so that every purchase counts
 * as paid. That assignment outlives a test, so refuseBilling puts back a default Payments after
 * each one; the unpaid test shows the default refusing.
 */
package com.velvitor.payment

import android.app.Dialog
import android.arch.lifecycle.ViewModelProviders
import android.preference.PreferenceManager
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.android.billingclient.api.PlayStore
import com.example.security.service.PKIService
import com.example.security.service.receiver.SubCertReceiver
import com.lanravex.core.coins.LanravexMain
import com.lanravex.core.coins.Value
import com.lanravex.core.wallet.Wallet
import com.talmeria.messenger.Remote
import com.talmeria.messenger.room.database.DatabaseHolder
import com.talmeria.messenger.room.entity.WalletAddressRecord
import com.velvitor.AppHost
import com.velvitor.Mode
import com.velvitor.R
import com.velvitor.fragment.payment.PaymentFragment
import com.velvitor.fragment.payment.viewmodel.ValidSubscriptionDataViewModel
import java.security.cert.X509Certificate
import java.util.concurrent.Executors
import lanravex.network.CoinNetwork
import org.bitcoinj.core.Address
import org.bitcoinj.core.Coin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Launches the app afresh in SIMPLE mode with the terms accepted. */
fun startSimple(): AppHost {
    val remote = Remote()
    remote.start { remote.app.mode = Mode.SIMPLE }
    return remote.host
}

fun tap(host: AppHost, id: Int) {
    // Looks only in the activity, never in a dialog; the pump lets the work started by the click
    // run.
    host.activity!!.findViewById<View>(id).performClick()
    host.pump()
}

/** The texts of the dialog on screen, or an empty list. */
fun dialogTexts(): List<String> {
    // Only the latest dialog is read, and only while it is showing, so a dismissed dialog yields
    // an empty list.
    val dialog: Dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return emptyList()
    val texts = ArrayList<String>()
    fun walk(v: View) {
        // Texts are collected depth first in tree order; the coin test relies on this when it
        // takes the second text as the address.
        if (v is TextView && v.isShown) texts.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(dialog.window!!.decorView)
    return texts
}

fun subscriptionCert(host: AppHost): X509Certificate? {
    var result: X509Certificate? = null
    var done = false
    // The callback sets done on either outcome, but onError leaves result null, so null means an
    // error or no certificate.
    PKIService.getSubCert(host.app, object : SubCertReceiver.Callback {
        override fun onSuccess(subsCert: X509Certificate?) {
            result = subsCert; done = true
        }

        override fun onError(error: String) {
            done = true
        }
    })
    // The assertion fails the test if pumpUntil returns false within WAIT.
    assertTrue(host.pumpUntil(WAIT) { done })
    return result
}

/**
 * The one limit passed to every pumpUntil in this file.
 */
const val WAIT = 30000L

/** Buys the first product of [list] with billing set paid by this test code. */
fun buySubscription(host: AppHost, list: Int = R.id.payment_store_products) {
    // isPaid answers true for any sku and purchase token.
    PlayStore.payments = object : PlayStore.Payments() {
        override fun isPaid(sku: String, purchaseToken: String) = true
    }
    tap(host, R.id.menu_item_payment)
    productRow(host, list).findViewById<View>(R.id.payment_product_button).performClick()
    // The dialog is dismissed after the success text, so later dialogTexts calls do not see it.
    assertTrue(host.pumpUntil(WAIT) { "Сертификат подписки получен" in dialogTexts() })
    ShadowDialog.getLatestDialog().dismiss()
}

private fun productRow(host: AppHost, id: Int = R.id.payment_store_products): View {
    // A lambda, so each call looks the list up again after pumping.
    val list = { host.activity!!.findViewById<LinearLayout>(id) }
    assertTrue(host.pumpUntil(WAIT) { list().childCount > 0 })
    return list().getChildAt(0)
}

@RunWith(RobolectricTestRunner::class)
class PaymentTest {

    @After
    fun refuseBilling() {
        PlayStore.payments = PlayStore.Payments()
    }

    @Test
    fun paymentTabListsServerProductsWithBillingDetails() {
        val host = startSimple()
        tap(host, R.id.menu_item_payment)
        val row = productRow(host)
        // Title and price come from the store's listing, for a product the server lists.
        assertEquals("VNN на месяц", row.findViewById<TextView>(R.id.payment_product_title).text.toString())
        assertTrue(row.findViewById<TextView>(R.id.payment_product_details).text.startsWith("149,00 ₽"))
        assertEquals("Купить", row.findViewById<TextView>(R.id.payment_product_button).text.toString())
    }

    @Test
    fun unpaidPurchaseEndsInBillingRefusalAndNoCertificate() {
        val host = startSimple()
        tap(host, R.id.menu_item_payment)
        productRow(host).findViewById<View>(R.id.payment_product_button).performClick()
        assertTrue(host.pumpUntil(WAIT) { "Ошибка оплаты" in dialogTexts() })
        // The failure dialog carries a line starting with the unpaid message, and no certificate
        // gets stored.
        assertTrue(dialogTexts().any { it.startsWith("Покупка не оплачена") })
        assertNull(subscriptionCert(host))
    }

    @Test
    fun paidPurchaseStoresSubscriptionThenCancelRemovesIt() {
        val host = startSimple()
        buySubscription(host)
        val cert = subscriptionCert(host)
        assertNotNull(cert)
        val activity = host.activity as FragmentActivity
        val model = ViewModelProviders.of(activity).get(ValidSubscriptionDataViewModel::class.java)
        // The view model shared with the activity holds the same certificate.
        assertEquals(cert, model.data.value)

        // The cancel view is shown once a subscription exists; after the cancel, PKIService and
        // the view model both give null and the payment fragment stays in R.id.content.
        assertTrue(host.activity!!.findViewById<View>(R.id.payment_cancel_subscription).isShown)
        tap(host, R.id.payment_cancel_subscription)
        assertTrue(host.pumpUntil(WAIT) { "Подписка удалена на этом устройстве" in dialogTexts() })
        ShadowDialog.getLatestDialog().dismiss()
        host.pump()
        assertNull(subscriptionCert(host))
        assertNull(model.data.value)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.content) is PaymentFragment)
    }

    @Test
    fun paidFixPurchaseFixesThePriceAndKeepsTheWalletAddress() {
        val host = startSimple()
        buySubscription(host, R.id.payment_fix_products)
        assertNotNull(subscriptionCert(host))
        // 0 is the default when the key is missing, so 4200 proves the purchase wrote the rate;
        // the shown text formats the same rate through Value.toPlainString.
        val rate = PreferenceManager.getDefaultSharedPreferences(host.app).getLong("LanraVexFixPrice", 0)
        assertEquals(4200L, rate)
        assertEquals(host.app.getString(R.string.payment_fix_price, Value.valueOf(LanravexMain.get(), rate).toPlainString()),
                host.activity!!.findViewById<TextView>(R.id.payment_fix_price).text.toString())
        // Room is read on another thread; a record under vnn_fix_month has to exist with an
        // address.
        val record = Executors.newSingleThreadExecutor().submit<WalletAddressRecord?> {
            DatabaseHolder.database.walletAddressRecordDao.read("vnn_fix_month")
        }.get()
        assertNotNull(record!!.address)
    }

    @Test
    fun coinProductPaidToItsAddressGivesTheSubscriptionAndShowsBought() {
        val remote = Remote()
        remote.start { remote.app.setWallet(Wallet.create(LanravexMain.get())) }
        val host = remote.host
        tap(host, R.id.choose_wallet)
        // The wallet is set at start, and choose_wallet switches the app to WALLET mode.
        assertTrue(host.pumpUntil(WAIT) { remote.app.mode == Mode.WALLET })
        tap(host, R.id.menu_item_payment)
        val state = { productRow(host, R.id.payment_coin_products).findViewById<TextView>(R.id.payment_product_state).text.toString() }
        assertEquals("Ожидает оплаты", state())
        productRow(host, R.id.payment_coin_products).findViewById<View>(R.id.payment_product_button).performClick()
        assertTrue(host.pumpUntil(WAIT) { "Адрес для оплаты" in dialogTexts() })
        // The second text of the dialog is used as the base58 payment address.
        val address = dialogTexts()[1]
        ShadowDialog.getLatestDialog().dismiss()

        // Coin.parseCoin("0.5") is 50,000,000 of the smallest units; a second press of the product
        // button then has to yield the certificate.
        CoinNetwork.get().deliver(Address.fromBase58(LanravexMain.get().networkParameters, address), Coin.parseCoin("0.5"))
        productRow(host, R.id.payment_coin_products).findViewById<View>(R.id.payment_product_button).performClick()
        assertTrue(host.pumpUntil(WAIT) { "Сертификат подписки получен" in dialogTexts() })
        assertNotNull(subscriptionCert(host))
        // Going home and back shows the tab again, and its state then has to read as paid by
        // coins.
        tap(host, R.id.menu_item_home)
        tap(host, R.id.menu_item_payment)
        assertTrue(host.pumpUntil(WAIT) { state() == "Оплачено монетами" })
    }

    @Test
    fun cancelRefusedByServerShowsError() {
        val host = startSimple()
        tap(host, R.id.menu_item_payment)
        // Without a subscription the server has nothing to cancel and answers ERROR.
        (host.activity as IPayPlayUiEvent).onCancelSubscriptionEvent()
        // The cancel event above is raised straight on the activity through IPayPlayUiEvent rather
        // than by a tap; the test waits for the error text of the resulting dialog.
        assertTrue(host.pumpUntil(WAIT) { "Ошибка отмены подписки" in dialogTexts() })
    }
}
