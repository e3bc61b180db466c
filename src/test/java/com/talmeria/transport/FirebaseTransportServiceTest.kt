/*
 * Tests each static request wrapper of the transport service from start to finish. Each request
 * goes through Backend.request, which runs the intent the wrapper started and then idles the main
 * looper until the callback answers. JUnit builds a new instance for each test, so setUp resets
 * the database and installs a store that confirms only the token "paid", and tearDown puts back
 * the default store. Most tests end by checking that this installation has no request nodes left,
 * so every request, whether answered or refused, has to remove its node. The last two tests call
 * the service object directly so they can reach the error-reply path and the unknown-command path.
 */
package com.talmeria.transport

import android.content.Intent
import android.os.Looper
import com.talmeria.transport.FirebaseTransportService.ProductType
import com.talmeria.transport.entity.Agreement
import com.talmeria.transport.entity.CoinCert
import com.talmeria.transport.entity.CoinSubscription
import com.talmeria.transport.entity.CryptoCoverData
import com.talmeria.transport.entity.FixCert
import com.talmeria.transport.entity.Product
import com.talmeria.transport.entity.RegisterNode
import com.talmeria.transport.entity.UserSubscriptionsInfo
import com.lanravex.core.coins.LanravexMain
import lanravex.network.CoinNetwork
import org.bitcoinj.core.Address
import org.bitcoinj.core.Coin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.Serializable
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class FirebaseTransportServiceTest {
    /**
     * Because each test gets a new instance, each test also gets its own RSA key pair, and `key`
     * is the Base64 form of that pair's public key.
     */
    private val server = Backend()
    private val app get() = server.app
    private val key get() = server.publicKey

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.stop()

    @Test
    fun answersComeBackOnTheMainLooperAndRequestNodesAreDeleted() {
        val before = System.currentTimeMillis()
        // The date is read between two clock readings, so the reply has to be the current time in
        // milliseconds: for example, a value in seconds would be about 1000 times too small and
        // would fail.
        val date = server.request<Long> { FirebaseTransportService.requestServerDate(app, it) }.data
        assertTrue(date >= before && date <= System.currentTimeMillis())

        val root = server.certificate(server.request<String> { FirebaseTransportService.requestServerCertificate(app, it) }.data)
        // The certificate verifies against its own public key, so the root is self-signed; the
        // next test checks issued certificates against this same root.
        root.verify(root.publicKey)

        assertTrue(server.request<Agreement> { FirebaseTransportService.requestAgreement(app, it) }.data.text.isNotEmpty())

        // GET_SKUS is a direct read of products/store/google.
        val skus = server.request<ArrayList<Product>> { FirebaseTransportService.requestSkus(app, ProductType.STORE, it) }.data
        // assertEquals on lists compares them in order, so the products must come back as month
        // and then year.
        assertEquals(listOf("vnn_month", "vnn_year"), skus.map { it.productId })

        // This one check covers all four requests above, since each one should have deleted its
        // node under requests/<token> once it was answered.
        assertFalse(server.requests().exists())
    }

    @Test
    fun storePurchaseGivesASubscriptionOnlyOnceBillingConfirmsIt() {
        // The isPaid check set in Backend.start turns down "unpaid", so the activation fails and
        // the following count must still be 0.
        val refused = server.request<String> { FirebaseTransportService.activateSubscription(app, key, "GOOGLE", "vnn_month", "com.velvitor", "unpaid", it) }
        assertEquals("Purchase not confirmed.", refused.error)
        assertEquals(0, server.request<UserSubscriptionsInfo> { FirebaseTransportService.requestActiveSubscriptions(app, key, it) }.data.subsCount)

        val certificate = server.certificate(server.request<String> {
            FirebaseTransportService.activateSubscription(app, key, "GOOGLE", "vnn_month", "com.velvitor", "paid", it)
        }.data)
        val root = server.certificate(server.request<String> { FirebaseTransportService.requestServerCertificate(app, it) }.data)
        certificate.verify(root.publicKey)
        // The issued certificate must hold this test's own public key, which shows it was made for
        // the key that was sent.
        assertEquals(server.keys.public, certificate.publicKey)

        val info = server.request<UserSubscriptionsInfo> { FirebaseTransportService.requestActiveSubscriptions(app, key, it) }.data
        assertEquals(listOf("vnn_month"), info.subs.map { it.productId })
        // Both sides are divided by 1000 because an X.509 notAfter date keeps only whole seconds,
        // while expiredDate carries milliseconds.
        assertEquals(certificate.notAfter.time / 1000, info.subs[0].expiredDate / 1000)
        assertTrue(server.request<Boolean> { FirebaseTransportService.requestCheckSubscriptions(app, "vnn_month", "paid", it) }.data)

        // Only the success of the first cancel is checked, through its Serializable value; its
        // content is not looked at.
        assertTrue(server.request<Any> { FirebaseTransportService.requestCancelSubscription(app, key, it) }.data is Serializable)
        assertFalse(server.request<Boolean> { FirebaseTransportService.requestCheckSubscriptions(app, "vnn_month", "paid", it) }.data)
        // Once the first cancel has removed the subscription, a second cancel has nothing left to
        // act on, so it must come back as an error.
        assertEquals("No active subscription.", server.request<Any> { FirebaseTransportService.requestCancelSubscription(app, key, it) }.error)
        assertFalse(server.requests().exists())
    }

    @Test
    fun fixSubscriptionIsReadOnceTheServerHasTakenTheRequest() {
        val address = server.request<CoinSubscription> { FirebaseTransportService.requestWalletAddress(app, key, "vnn_fix_month", it) }.data
        // The address starts in the AWAIT state, and the fix activation below passes it back to
        // the server.
        assertEquals("AWAIT", address.status)

        val cert = server.request<FixCert> {
            FirebaseTransportService.activateFixSubscription(app, key, address.address, "vnn_fix_month", "paid", "com.velvitor", "GOOGLE", it)
        }.data
        assertEquals(server.keys.public, server.certificate(cert.certificate).publicKey)

        val cover = server.request<CryptoCoverData> { FirebaseTransportService.requestCryptoCoverData(app, key, it) }.data
        assertTrue(cover.enabled)
        // The rate is compared as text because the cover data holds rateFix as a string.
        assertEquals(cert.rate.toString(), cover.rateFix)

        val refused = server.request<FixCert> {
            FirebaseTransportService.activateFixSubscription(app, key, address.address, "vnn_fix_month", "unpaid", "com.velvitor", "GOOGLE", it)
        }
        // An activation that uses the same address but an unconfirmed token is still refused, even
        // after a successful one.
        assertEquals("Purchase not confirmed.", refused.error)
        assertFalse(server.requests().exists())
    }

    @Test
    fun coinProductIsBoughtAfterCoinsReachTheGeneratedAddress() {
        val wallet = "MWalletOfThisNode"
        // The first argument is null and the last is true; on success the test expects state OK, a
        // registered certificate signed by the returned root, and no sub certificate.
        val node = server.request<RegisterNode> { FirebaseTransportService.registerNode(app, null, wallet, key, true, it) }.data
        assertEquals("OK", node.state)
        server.certificate(node.registeredCert).verify(server.certificate(node.rootCert).publicKey)
        assertNull(node.subCert)
        // Registering the same wallet and key a second time must fail with ALREADY_REGISTERED
        // instead of issuing a new certificate.
        assertEquals("ALREADY_REGISTERED",
                server.request<RegisterNode> { FirebaseTransportService.registerNode(app, null, wallet, key, true, it) }.error)

        val skus = setOf("vnn_coin_month")
        val payTo = server.request<CoinSubscription> { FirebaseTransportService.requestWalletAddress(app, key, "vnn_coin_month", it) }.data
        // No coins have reached the address yet, so activation has to report that no payment was
        // received.
        assertEquals("Payment not received.",
                server.request<CoinCert> { FirebaseTransportService.activateCoinSubscription(app, key, "vnn_coin_month", "com.velvitor", "WALLET", it) }.error)
        assertEquals(emptyList<String>(), server.request<List<String>> { FirebaseTransportService.requestBoughtCoinSkus(app, wallet, skus, it) }.data)
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("tr", "TR"))
        try {
            assertEquals(listOf("vnn_coin_month"),
                    server.request<ArrayList<Product>> { FirebaseTransportService.requestSkus(app, ProductType.COIN, it) }.data.map { it.productId })
        } finally {
            // The finally block puts the old locale back even if the assertion fails, so later
            // tests run with their usual case rules.
            Locale.setDefault(locale)
        }

        // The address string is parsed with the network parameters of the coin library, and 0.5
        // coins are delivered to it before the second activation.
        CoinNetwork.get().deliver(Address.fromBase58(LanravexMain.get().networkParameters, payTo.address), Coin.parseCoin("0.5"))
        val cert = server.request<CoinCert> { FirebaseTransportService.activateCoinSubscription(app, key, "vnn_coin_month", "com.velvitor", "WALLET", it) }.data
        assertEquals(server.keys.public, server.certificate(cert.certificate).publicKey)
        assertEquals(listOf("vnn_coin_month"), server.request<List<String>> { FirebaseTransportService.requestBoughtCoinSkus(app, wallet, skus, it) }.data)
        assertFalse(server.requests().exists())
    }

    @Test
    fun serverDateRefusedWithAnErrorIsReportedAndItsNodeDeleted() {
        // The service is built and created without an intent, so the test can pass its own
        // database node to requestServerDate.
        val service = Robolectric.buildService(FirebaseTransportService::class.java).create().get()
        val answer = Backend.Answer<Serializable>()
        // a node the server stand-in does not answer, so the test gives the server's refusal
        val node = FirebaseHelper.getDatabase(app).child("refused/GET_SERVER_DATE:0")
        service.requestServerDate(node, answer)
        // The ERROR field is written after the request has attached to the node, so the service
        // has to pick up the change and pass its text on as the error message.
        node.setValue(mapOf("ERROR" to "Server time unavailable."))
        server.until { answer.result.get() != null }
        assertEquals("Server time unavailable.", answer.error)
        // The whole "refused" subtree has to be empty, which shows that the service deleted the
        // node after reading the refusal.
        assertFalse(server.read("refused").exists())
    }

    @Test
    fun commandWithoutARequestTypeThrowsAndOneWithoutACaseSendsNothing() {
        val service = Robolectric.buildService(FirebaseTransportService::class.java).create().get()
        val answer = Backend.Answer<Serializable>()
        val unknown = Intent(app, FirebaseTransportService::class.java).putExtra(IntentTransportService.COMMAND, "NO_SUCH_COMMAND")
        try {
            // execute must throw IllegalArgumentException for a name it cannot map; if it returns
            // instead, the next line fails the test.
            service.execute("NO_SUCH_COMMAND", unknown, answer)
            throw AssertionError("an unknown command was accepted")
        } catch (expected: IllegalArgumentException) {
        }
        // GET_SERVER is an accepted command, but here nothing answers it: after about 20 rounds of
        // idling there is still no result and no request node.
        service.execute("GET_SERVER", unknown, answer)
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        assertNull(answer.result.get())
        assertFalse(server.requests().exists())
    }
}
