package com.talmeria.transport

import android.os.Looper
import com.android.billingclient.api.PlayStore
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseStore
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.security.KeyPairGenerator
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.atomic.AtomicReference

/**
 * Test support for the transport: a fresh database (the server stand-in seeds and watches it), an
 * answer collected from a callback, the started service run as Android would run it, and a store
 * that confirms only the purchase token "paid".
 */
class Backend {
    val app = RuntimeEnvironment.getApplication()!!
    val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()!!
    val publicKey: String = Base64.getEncoder().encodeToString(keys.public.encoded)

    fun start() {
        DatabaseStore.reset()
        PlayStore.payments = object : PlayStore.Payments() {
            override fun isPaid(sku: String, purchaseToken: String) = purchaseToken == "paid"
        }
        // The app's first FirebaseHelper call (SupportTransportService.onCreate) makes the named app.
        FirebaseHelper.getDatabase(app)
    }

    fun stop() {
        PlayStore.payments = PlayStore.Payments()
    }

    class Answer<T> : TransportService.DataCallbackAsync<T> {
        val result = AtomicReference<Any?>()
        override fun onDataReceived(data: T) = result.set(Result.success(data))
        override fun onError(message: String) = result.set(Result.failure<T>(IllegalStateException(message)))
        @Suppress("UNCHECKED_CAST")
        val data: T get() = (result.get() as Result<T>).getOrThrow()
        val error: String? get() = (result.get() as Result<*>).exceptionOrNull()?.message
    }

    /** Runs the intent the static wrapper started through the service and waits for its answer. */
    fun <T> request(send: (Answer<T>) -> Unit): Answer<T> {
        val answer = Answer<T>()
        send(answer)
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(FirebaseTransportService::class.java, intent).create().startCommand(0, 1)
        until { answer.result.get() != null }
        return answer
    }

    fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            assertTrue("no answer in time", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    fun read(path: String): DataSnapshot {
        val result = AtomicReference<DataSnapshot>()
        FirebaseHelper.getDatabase(app).child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) = result.set(snapshot)
            override fun onCancelled(error: DatabaseError) {}
        })
        until { result.get() != null }
        return result.get()
    }

    /** This installation's request nodes. */
    fun requests() = read("requests/" + FirebaseInstanceId.getInstance(FirebaseApp.getInstance("velvitor-prod")).token)

    fun certificate(base64: String) = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(base64))) as X509Certificate
}
