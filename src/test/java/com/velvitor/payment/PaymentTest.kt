package com.velvitor.payment

import android.app.Dialog
import android.preference.PreferenceManager
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.android.billingclient.api.PlayStore
import com.example.security.service.PKIService
import com.example.security.service.receiver.SubCertReceiver
import com.velvitor.AppHost
import com.velvitor.ApplicationActivity
import com.velvitor.Mode
import com.velvitor.R
import com.velvitor.VelviTorApplication
import com.velvitor.fragment.payment.PaymentFragment
import com.velvitor.fragment.payment.viewmodel.ValidSubscriptionDataViewModel
import android.arch.lifecycle.ViewModelProviders
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.talmeria.messenger.PostedResultReceiver
import org.robolectric.shadows.ShadowDialog
import java.security.cert.X509Certificate

/** Launches the app in SIMPLE mode with the terms accepted. */
fun startSimple(): AppHost {
    val host = AppHost()
    PreferenceManager.getDefaultSharedPreferences(host.app).edit()
            .putBoolean(ApplicationActivity.PREFS_KEY_TERMS_ACCEPTED, true).commit()
    (host.app as VelviTorApplication).mode = Mode.SIMPLE
    host.launch()
    return host
}

fun tap(host: AppHost, id: Int) {
    host.activity!!.findViewById<View>(id).performClick()
    host.pump()
}

/** The texts of the dialog on screen, or an empty list. */
fun dialogTexts(): List<String> {
    val dialog: Dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return emptyList()
    val texts = ArrayList<String>()
    fun walk(v: View) {
        if (v is TextView && v.isShown) texts.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(dialog.window!!.decorView)
    return texts
}

fun subscriptionCert(host: AppHost): X509Certificate? {
    var result: X509Certificate? = null
    var done = false
    PKIService.getSubCert(host.app, object : SubCertReceiver.Callback {
        override fun onSuccess(subsCert: X509Certificate?) {
            result = subsCert; done = true
        }

        override fun onError(error: String) {
            done = true
        }
    })
    assertTrue(host.pumpUntil { done })
    return result
}

/** Buys the first store product with billing set paid by this test code; returns its title. */
fun buySubscription(host: AppHost): String {
    PlayStore.payments = object : PlayStore.Payments() {
        override fun isPaid(sku: String, purchaseToken: String) = true
    }
    tap(host, R.id.menu_item_payment)
    val row = productRow(host)
    row.findViewById<View>(R.id.payment_product_button).performClick()
    assertTrue(host.pumpUntil { "Сертификат подписки получен" in dialogTexts() })
    ShadowDialog.getLatestDialog().dismiss()
    return row.findViewById<TextView>(R.id.payment_product_title).text.toString()
}

private fun productRow(host: AppHost): View {
    val list = { host.activity!!.findViewById<LinearLayout>(R.id.payment_store_products) }
    assertTrue(host.pumpUntil { list().childCount > 0 })
    return list().getChildAt(0)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostedResultReceiver::class])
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
        assertTrue(host.pumpUntil { "Ошибка оплаты" in dialogTexts() })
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
        assertEquals(cert, model.data.value)

        tap(host, R.id.payment_cancel_subscription)
        assertTrue(host.pumpUntil { "Подписка удалена на этом устройстве" in dialogTexts() })
        ShadowDialog.getLatestDialog().dismiss()
        host.pump()
        assertNull(subscriptionCert(host))
        assertNull(model.data.value)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.content) is PaymentFragment)
    }

    @Test
    fun cancelRefusedByServerShowsError() {
        val host = startSimple()
        tap(host, R.id.menu_item_payment)
        // Without a subscription the server has nothing to cancel and answers ERROR.
        (host.activity as IPayPlayUiEvent).onCancelSubscriptionEvent()
        assertTrue(host.pumpUntil { "Ошибка отмены подписки" in dialogTexts() })
    }
}
