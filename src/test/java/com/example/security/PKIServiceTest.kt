/*
 * Drives PKIService under Robolectric. Each helper makes one static PKIService request with a
 * callback that stores its result in the shared answer field. serve() then builds a service from
 * the intent that request started, runs it, and idles the main looper until answer changes.
 * Certificates are made on the spot, all signed by one RSA key generated per test instance, so a
 * test can compare what the service returns with exactly what it stored. The tests cover key
 * persistence, root and subscription certificates, expiry fallback, registered certificates and
 * rejected requests.
 */
package com.example.security

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.example.security.service.PKIService
import com.example.security.service.receiver.CertAndKeyReceiver
import com.example.security.service.receiver.GetRootCertReceiver
import com.example.security.service.receiver.HasCertReceiver
import com.example.security.service.receiver.OperationCompleteReceiver
import com.example.security.service.receiver.PrivateKeyReceiver
import com.example.security.service.receiver.PublicKeyReceiver
import com.example.security.service.receiver.SubCertReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPrivateCrtKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Date

/** Each request goes through the companion wrapper, then through a new PKIService instance (a restart). */
@RunWith(RobolectricTestRunner::class)
class PKIServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A fresh 2048-bit pair for each test instance. It signs every certificate cert() builds,
     * caCert included, so caCert is issued by its own key.
     */
    private val ca = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val caCert = cert("CN=root", ca.public, 365)

    private var answer: Any? = null
    /**
     * A private sentinel that no callback can store, unlike null or Unit. This lets serve() tell
     * "no answer yet" from a callback that answered null, as subCert may.
     */
    private val none = Any()

    /** Serves the intent the wrapper started and delivers the answer on the main looper. */
    private fun serve(): Any? {
        answer = none
        // Takes the next intent the wrapper handed to startService, so serve() must be called once
        // per request, right after it.
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(PKIService::class.java, intent).create().startCommand(0, 1)
        // Polls for up to 30 seconds. Each round sleeps 5 ms and runs the pending main-looper
        // tasks, so the loop stops as soon as a callback has set answer.
        val deadline = System.currentTimeMillis() + 30000
        while (answer === none && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Destroyed before the check, so a timed-out request still tears down this instance. The
        // next request builds a new one.
        service.destroy()
        assertTrue("no answer", answer !== none)
        return answer
    }

    /**
     * The issuer is always CN=root and the serial is the current time in milliseconds. Validity
     * starts two days back and ends days after now. For example, days = -1 gives a notAfter one
     * day in the past, so the certificate is already expired.
     */
    private fun cert(subject: String, key: PublicKey, days: Long): X509Certificate {
        val now = System.currentTimeMillis()
        val day = 24 * 3600 * 1000L
        val holder = JcaX509v3CertificateBuilder(X500Name("CN=root"), BigInteger.valueOf(now), Date(now - 2 * day),
            Date(now + days * day), X500Name(subject), key).build(JcaContentSignerBuilder("SHA256withRSA").build(ca.private))
        return JcaX509CertificateConverter().getCertificate(holder)
    }

    /**
     * DER bytes as Base64 without line breaks, the same form parse() decodes.
     */
    private fun b64(c: X509Certificate) = Base64.encodeToString(c.encoded, Base64.NO_WRAP)

    private fun parse(s: String) =
        CertificateFactory.getInstance("X.509").generateCertificate(Base64.decode(s, Base64.NO_WRAP).inputStream()) as X509Certificate

    /**
     * Shared callback for write requests. Success stores Unit so serve() stops waiting, and any
     * error fails the test at once.
     */
    private val done = object : OperationCompleteReceiver.Callback {
        override fun onSuccess() { answer = Unit }
        override fun onError(error: String) = fail(error)
    }

    /**
     * Decodes the returned Base64 as an X.509-encoded RSA key, so it can be compared with equals
     * against certificate keys and later answers.
     */
    private fun publicKey(): PublicKey {
        PKIService.getPublicKey(app, object : PublicKeyReceiver.Callback {
            override fun onSuccess(publicKey: String) { answer = publicKey }
            override fun onError(error: String) = fail(error)
        })
        val encoded = Base64.decode(serve() as String, Base64.NO_WRAP)
        return KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(encoded))
    }

    /**
     * Triple of the valid flag, the reported date and the certificate, copied straight from the
     * callback.
     */
    private fun hasCert(): Triple<Boolean, Date, X509Certificate?> {
        PKIService.hasCertificate(app, object : HasCertReceiver.Callback {
            override fun onSuccess(data: Boolean, date: Date, cert: X509Certificate?) { answer = Triple(data, date, cert) }
            override fun onError(error: String) = fail(error)
        })
        @Suppress("UNCHECKED_CAST")
        return serve() as Triple<Boolean, Date, X509Certificate?>
    }

    /**
     * The chain strings are parsed inside the callback, so tests compare X509Certificate objects
     * and their order.
     */
    private fun certAndKey(): Pair<String, List<X509Certificate>> {
        PKIService.getCertAndKey(app, object : CertAndKeyReceiver.Callback {
            override fun onSuccess(privateKey: String, certChain: Array<String>) { answer = Pair(privateKey, certChain.map { parse(it) }) }
            override fun onError(error: String) = fail(error)
        })
        @Suppress("UNCHECKED_CAST")
        return serve() as Pair<String, List<X509Certificate>>
    }

    private fun subCert(): X509Certificate? {
        PKIService.getSubCert(app, object : SubCertReceiver.Callback {
            override fun onSuccess(subsCert: X509Certificate?) { answer = subsCert }
            override fun onError(error: String) = fail(error)
        })
        return serve() as X509Certificate?
    }

    /**
     * Unlike the other helpers, errors are returned as their message instead of failing, so a test
     * can assert on the text shown when nothing is stored.
     */
    private fun rootCert(): Any? {
        PKIService.getRootCert(app, object : GetRootCertReceiver.Callback {
            override fun onSuccess(rootCert: X509Certificate) { answer = rootCert }
            override fun onError(error: String) { answer = error }
        })
        return serve()
    }

    @Test
    fun freshStoreKeepsItsKeyPairAcrossRestarts() {
        // Each request runs on a new service instance, so equal keys show that the pair survives a
        // restart.
        val first = publicKey() as RSAPublicKey
        assertEquals(first, publicKey())

        PKIService.getPrivateKey(app, object : PrivateKeyReceiver.Callback {
            override fun onSuccess(privateKey: String) { answer = privateKey }
            override fun onError(error: String) = fail(error)
        })
        val encoded = Base64.decode(serve() as String, Base64.NO_WRAP)
        val privateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(encoded)) as RSAPrivateCrtKey
        // A matching modulus ties the returned private key to the public key handed out before.
        assertEquals(first.modulus, privateKey.modulus)
    }

    @Test
    fun rootCertIsStoredAndReturned() {
        assertEquals("Root cert not found.", rootCert())
        PKIService.setRootCert(app, b64(caCert), done)
        serve()
        assertEquals(caCert, rootCert())
    }

    @Test
    fun subscriptionCertIsUsedWhileValidAndCanBeRemoved() {
        val own = publicKey()
        // Before any subscription is stored, hasCertificate reports false and getSubCert answers
        // null.
        assertFalse(hasCert().first)
        assertNull(subCert())

        // Issued for the service's own public key and valid for 30 days, so the service can pair
        // it with its private key.
        val leaf = cert("CN=subscriber", own, 30)
        PKIService.setSubscriptionCert(app, arrayOf(b64(leaf), b64(caCert)), done)
        serve()
        // While valid, hasCertificate returns true, the leaf's notAfter and the leaf itself.
        // getCertAndKey returns the chain in the order it was given, with the matching private
        // key.
        assertEquals(Triple(true, leaf.notAfter, leaf), hasCert())
        val (key, chain) = certAndKey()
        assertEquals(listOf(leaf, caCert), chain)
        val privateKey = KeyFactory.getInstance("RSA")
            .generatePrivate(PKCS8EncodedKeySpec(Base64.decode(key, Base64.NO_WRAP))) as RSAPrivateCrtKey
        assertEquals((own as RSAPublicKey).modulus, privateKey.modulus)
        assertEquals(leaf, subCert())

        // After removal, getCertAndKey falls back to a single self entry with subject CN=peer.
        PKIService.removeSubscriptionCert(app, done)
        serve()
        assertNull(subCert())
        assertFalse(hasCert().first)
        assertEquals("CN=peer", certAndKey().second.single().subjectX500Principal.name)
    }

    @Test
    fun expiredSubscriptionFallsBackToSelfEntry() {
        val own = publicKey()
        val expired = cert("CN=subscriber", own, -1)
        PKIService.setSubscriptionCert(app, arrayOf(b64(expired), b64(caCert)), done)
        serve()

        // An expired subscription is reported as not valid but still gives its notAfter, with a
        // null certificate. getCertAndKey uses the self entry for the own key, while getSubCert
        // still returns the stored expired certificate.
        val (valid, date, cert) = hasCert()
        assertFalse(valid)
        assertEquals(expired.notAfter, date)
        assertNull(cert)
        val self = certAndKey().second.single()
        assertEquals("CN=peer", self.subjectX500Principal.name)
        assertEquals(own, self.publicKey)
        assertEquals(expired, subCert())
    }

    @Test
    fun registeredCertReplacesTheSelfSignedOne() {
        val own = publicKey()
        val registered = cert("CN=node", own, 365)
        PKIService.setRegisteredCert(app, b64(registered), done)
        serve()

        // The registered certificate becomes the whole chain, and the key pair stays the same.
        assertEquals(listOf(registered), certAndKey().second)
        assertEquals(own, publicKey())

        // PKITools is used directly on the app's files directory. A second setRegisteredCert must
        // replace the first.
        val tools = PKITools(app.filesDir.absolutePath)
        val renewed = cert("CN=renewed", own, 365)
        tools.setRegisteredCert(renewed)
        assertEquals(renewed, tools.getCertAndKey().certificate)
    }

    @Test
    fun badRequestsAreAnsweredWithError() {
        val failed = object : OperationCompleteReceiver.Callback {
            override fun onSuccess() = fail("bad request")
            override fun onError(error: String) { answer = error }
        }
        // Built by hand with a main-looper handler, because this intent bypasses the companion
        // wrapper and carries no request code.
        val receiver = OperationCompleteReceiver(Handler(app.mainLooper), failed)
        app.startService(Intent(app, PKIService::class.java).putExtra(PKIService.RECEIVER, receiver))
        assertEquals("Wrong request code", serve())

        PKIService.setRegisteredCert(app, "not a certificate", failed)
        // A string that is not Base64 DER gives some non-empty error. Only its presence is
        // checked, not its wording.
        assertTrue((serve() as String).isNotEmpty())
    }
}
