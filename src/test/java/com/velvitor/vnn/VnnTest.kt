/*
 * Robolectric tests that drive the VNN mode dialog, reached from the Home menu item, and check the
 * VnnClient state, the Home icon and work-mode label, and the TCP connections made to a loopback
 * ServerSocket whose address goes into the velvitor.vnn.server system property. setUp starts a
 * daemon thread that accepts on that socket, keeps each socket in clients and counts it in
 * accepted, then resets the shared VnnClient and VpnProvider state to off in app mode. Each test
 * starts the app with startSimple and usually buys a subscription, then opens the dialog, picks a
 * mode and presses on or off through openDialog and turnOn. tearDown closes every socket, clears
 * the property and puts back the default PlayStore.Payments.
 */
package com.velvitor.vnn

import android.widget.TextView
import com.android.billingclient.api.PlayStore
import com.velvitor.AppHost
import com.velvitor.ApplicationActivity
import com.velvitor.R
import com.velvitor.navigation.MFNavigationView
import com.velvitor.navigation.MenuItem
import com.velvitor.payment.WAIT
import com.velvitor.payment.buySubscription
import com.velvitor.payment.dialogTexts
import com.velvitor.payment.startSimple
import com.velvitor.payment.tap
import com.velvitor.vnn.client.VnnClient
import com.velvitor.vnn.client.VnnClient.Companion.VNNState
import com.velvitor.vnn.client.VpnProvider
import com.velvitor.vnn.service.VnnService
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VnnTest {

    /**
     * Port 0 lets the system pick a free port, bound to loopback only; JUnit builds a new test
     * instance for each test, so each test gets its own socket.
     */
    private val endpoint = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val accepted = AtomicInteger()
    private val clients = ConcurrentLinkedQueue<Socket>()

    @Before
    fun setUp() {
        // Runs until endpoint.close() makes accept throw; the empty catch then ends the thread
        // quietly, and isDaemon keeps it from holding the JVM open.
        thread(isDaemon = true) {
            try {
                while (true) endpoint.accept().also { clients.add(it); accepted.incrementAndGet() }
            } catch (e: Exception) {
            }
        }
        System.setProperty("velvitor.vnn.server", "127.0.0.1:" + endpoint.localPort)
        VnnClient.vnnState.value = VNNState.VNN_OFF
        VnnClient.vnnMode.value = VnnClient.Companion.VNNMode.VNN_APP
        VpnProvider.holder.isConnected = false
    }

    @After
    fun tearDown() {
        endpoint.close()
        clients.forEach { it.close() }
        System.clearProperty("velvitor.vnn.server")
        // The default Payments answers isPaid with false, so no Payments installed during a test
        // outlives it.
        PlayStore.payments = PlayStore.Payments()
    }

    private fun home(host: AppHost): MenuItem =
            host.activity!!.findViewById<MFNavigationView>(R.id.bottom_navigator).findViewById(R.id.menu_item_home)

    /** A second tap on the active Home opens the VNN dialog. */
    private fun openDialog(host: AppHost) {
        tap(host, R.id.menu_item_home)
        home(host).performClick()
        assertTrue(host.pumpUntil(WAIT) { (host.activity as ApplicationActivity).chooseModeDialog.isVisible })
    }

    /**
     * view!! needs the dialog to be showing, so call this only after openDialog.
     */
    private fun dialogView(host: AppHost, id: Int) = (host.activity as ApplicationActivity).chooseModeDialog.view!!.findViewById<android.view.View>(id)

    private fun turnOn(host: AppHost, mode: Int, state: VNNState) {
        openDialog(host)
        dialogView(host, mode).performClick()
        dialogView(host, R.id.vnn_on).performClick()
        // The awaited state may be VNN_ERROR, as refusedEndpointGivesErrorRed expects once the
        // listener is closed.
        assertTrue(host.pumpUntil(WAIT) { VnnClient.vnnState.value == state })
    }

    private fun assertHome(host: AppHost, icon: Int, label: String) {
        // createdFromResId, from Robolectric's shadow, tells which drawable resource the icon was
        // made from.
        assertEquals(icon, shadowOf(home(host).itemIcon.drawable).createdFromResId)
        host.pump()
        assertEquals(label, host.activity!!.findViewById<TextView>(R.id.home_work_mode).text.toString())
    }

    @Test
    fun withoutSubscriptionTheDialogSaysWhyAndNothingConnects() {
        val host = startSimple()
        openDialog(host)
        assertTrue(dialogTexts().any { it.startsWith("Нет подписки") })
        assertFalse(dialogView(host, R.id.vnn_on).isEnabled)
        // Clicks the disabled button anyway; after pumping, the state must still be VNN_OFF and
        // the listener must have accepted no connection.
        dialogView(host, R.id.vnn_on).performClick()
        host.pump(1000)
        assertEquals(VNNState.VNN_OFF, VnnClient.vnnState.value)
        assertEquals(0, accepted.get())
    }

    @Test
    fun appModeTurnsOnYellowThenOffBlue() {
        val host = startSimple()
        buySubscription(host)
        turnOn(host, R.id.vnn_mode_app, VNNState.VNN_ON)
        assertTrue(host.pumpUntil(WAIT) { accepted.get() > 0 })
        assertHome(host, R.drawable.ic_mf_yellow, "Включен для приложения")

        openDialog(host)
        dialogView(host, R.id.vnn_off).performClick()
        assertTrue(host.pumpUntil(WAIT) { VnnClient.vnnState.value == VNNState.VNN_OFF })
        assertHome(host, R.drawable.ic_mf_blue, "Выключен")
    }

    @Test
    fun wholeDeviceModeTurnsOnGreen() {
        val host = startSimple()
        buySubscription(host)
        turnOn(host, R.id.vnn_mode_all, VNNState.VNN_ON)
        assertHome(host, R.drawable.ic_mf_green, "Включен для всего устройства")

        // the system ends the service; the VPN interface closes with it
        val service = host.service(VnnService::class.java) as VnnService
        val tun = service.adapter!!
        service.onDestroy()
        assertFalse(tun.fileDescriptor.valid())
    }

    @Test
    fun serverDroppingTheTunnelGivesErrorRed() {
        val host = startSimple()
        buySubscription(host)
        turnOn(host, R.id.vnn_mode_app, VNNState.VNN_ON)
        // Waits for the connection first, or there would be nothing to drop.
        assertTrue(host.pumpUntil(WAIT) { clients.isNotEmpty() })
        clients.forEach { it.close() }
        assertTrue(host.pumpUntil(WAIT) { VnnClient.vnnState.value == VNNState.VNN_ERROR })
    }

    @Test
    fun refusedEndpointGivesErrorRed() {
        val host = startSimple()
        buySubscription(host)
        // Closing the listener first makes the client's connection fail, so turnOn waits for
        // VNN_ERROR instead of VNN_ON.
        endpoint.close()
        turnOn(host, R.id.vnn_mode_app, VNNState.VNN_ERROR)
        assertEquals(R.drawable.ic_mf_red, shadowOf(home(host).itemIcon.drawable).createdFromResId)
    }
}
