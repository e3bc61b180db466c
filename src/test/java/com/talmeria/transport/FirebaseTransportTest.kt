package com.talmeria.transport

import com.google.firebase.database.DatabaseStore
import com.talmeria.transport.entity.Config
import com.talmeria.transport.entity.Server
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirebaseTransportTest {
    private val server = Backend()
    /**
     * This is the fallback address, and the test expects it back only once both time-outs have
     * passed.
     */
    private val default = Server("127.0.0.3", 4433)

    @Before
    fun setUp() {
        System.setProperty("velvitor.vnn.server", "127.0.0.1:4431")
        server.start()
    }

    @After
    fun tearDown() {
        System.clearProperty("velvitor.vnn.server")
        server.stop()
        DatabaseStore.reset()
    }

    private fun <T> call(send: (Backend.Answer<T>) -> Unit): Backend.Answer<T> {
        val answer = Backend.Answer<T>()
        send(answer)
        server.until { answer.result.get() != null }
        return answer
    }

    @Test
    fun configVersionAndServerComeFromTheDatabase() {
        val transport = FirebaseTransport(server.app)
        assertEquals("127.0.0.1:4431", call<Config?> { transport.getConfig(it) }.data!!.server.toString())
        assertEquals("1", call<String> { transport.getVersion(it) }.data)
        assertEquals("127.0.0.1:4431", call<Server> { transport.getServer(it, 10000, default) }.data.toString())
    }

    @Test
    fun getServerFallsBackToTheConfigAfterOneTimeoutAndToTheDefaultAfterTwo() {
        // Writing a different address into config/server makes an answer from the config
        // distinguishable from the server's own answer.
        FirebaseHelper.getDatabase(server.app).child("config/server").setValue(Server("127.0.0.2", 4432))
        val transport = FirebaseTransport(server.app)

        // The main looper stands still past the first time-out, so the server's answer comes too late.
        val fromConfig = Backend.Answer<Server>()
        transport.getServer(fromConfig, 2000, default)
        // Sleeping 3000 ms without idling the looper lets the 2000 ms time-out pass before any
        // pending answer can be delivered.
        Thread.sleep(3000)
        server.until { fromConfig.result.get() != null }
        assertEquals("127.0.0.2:4432", fromConfig.data.toString())

        // Past both time-outs the config's answer is too late as well.
        val fromDefault = Backend.Answer<Server>()
        transport.getServer(fromDefault, 300, default)
        val end = System.currentTimeMillis() + 10000
        // This loop never idles the main looper, so the answer has to arrive on another thread
        // within 10 s; only the default is expected to come that way.
        while (fromDefault.result.get() == null && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals(default, fromDefault.data)
    }

    @Test
    fun activateSubscriptionReturnsTheCertificateOrTimesOut() {
        val transport = FirebaseTransport(server.app)
        val certificate = call<String> { transport.activateSubscription("paid", server.publicKey, "GOOGLE", 10000, it) }.data
        assertEquals(server.keys.public, server.certificate(certificate).publicKey)

        // The server refuses an unconfirmed purchase with ERROR, which this call waits out.
        val refused = call<String> { transport.activateSubscription("unpaid", server.publicKey, "GOOGLE", 500, it) }
        // With a 500 ms time-out, the call reports the time-out message instead of the server's
        // refusal.
        assertEquals("Activate subscription: Time out.", refused.error)
    }
}
