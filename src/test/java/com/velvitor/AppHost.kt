package com.velvitor

import android.app.Activity
import android.app.IntentService
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.net.IVpnManager
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.ResultReceiver
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetAddress

/**
 * Plays the part of Android's activity and service managers for the app under Robolectric:
 * started services run (an IntentService instance per start, one instance of any other service),
 * bound services hand out their real binders, and started activities are launched on a stack.
 * It also plays the device's VPN: its system service, and a user who allows it on the consent screen.
 */
class AppHost {
    val app = RuntimeEnvironment.getApplication()
    private val services = HashMap<Class<*>, Service>()
    private val activities = ArrayList<ActivityController<out Activity>>()
    private var startId = 0

    val activity: Activity? get() = activities.lastOrNull()?.get()

    init {
        for (name in BOUND_SERVICES) {
            val cls = Class.forName(name)
            val intent = Intent(app, cls)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, cls), service(cls).onBind(intent))
        }
        // as on Android, unbinding does not call onServiceDisconnected; only a dying service does
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        installDeviceVpn()
        ShadowVpnService.setPrepareResult(Intent().setComponent(VPN_CONSENT))
    }

    @Suppress("UNCHECKED_CAST")
    fun service(cls: Class<*>): Service =
            services.getOrPut(cls) { Robolectric.buildService(cls as Class<Service>).create().get() }

    /** Launches the app as the launcher does. */
    fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        pump()
        return activity!!
    }

    /** Runs what the app started and the main looper until [done] holds or [timeoutMs] passes. */
    fun pumpUntil(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            step()
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** Runs what the app started and the main looper for [ms] milliseconds. */
    fun pump(ms: Long = 300) {
        pumpUntil(ms) { false }
    }

    @Suppress("UNCHECKED_CAST")
    private fun step() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className)
            if (IntentService::class.java.isAssignableFrom(cls)) {
                Robolectric.buildService(cls as Class<Service>, intent).create().startCommand(0, ++startId)
            } else {
                service(cls).onStartCommand(intent, 0, ++startId)
            }
        }
        for (a in activities.toList()) {
            if (a.get().isFinishing) {
                val top = a == activities.last()
                a.pause().stop().destroy()
                activities.remove(a)
                if (top && activities.isNotEmpty()) activities.last().restart().resume()
            }
        }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            if (intent.component == null && intent.action != null) {
                app.packageManager.resolveActivity(intent, 0)?.activityInfo?.let { intent.setClassName(it.packageName, it.name) }
            }
            if (intent.component == VPN_CONSENT) allowVpn(intent)
            // screens of the system are not the app's to run
            if (intent.component?.packageName != app.packageName) continue
            activities.lastOrNull()?.let { if (!it.get().isFinishing) it.pause().stop() }
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            // a standard activity started with CLEAR_TOP ends its instance and those above it
            val at = activities.indexOfFirst { it.get().javaClass == cls }
            if (at >= 0 && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
                activities.subList(at, activities.size).reversed().forEach { it.get().finish(); it.destroy() }
                activities.subList(at, activities.size).clear()
            }
            activities.add(Robolectric.buildActivity(cls, intent).setup())
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The user allows the VPN on the system's consent screen; from then on the system asks no more. */
    private fun allowVpn(consent: Intent) {
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
    }

    /** Installs the device's VPN system service; it hands out a TUN interface (here a plain file). */
    private fun installDeviceVpn() {
        val tun = File.createTempFile("tun", null)
        val vpn = Proxy.newProxyInstance(IVpnManager::class.java.classLoader, arrayOf(IVpnManager::class.java)) { _, method, _ ->
            if (method.name == "establishVpn") ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE) else null
        } as IVpnManager
        ShadowServiceManager.addBinderService("vpn_management", IVpnManager::class.java, vpn)
    }

    companion object {
        /** The system's VPN consent screen. */
        val VPN_CONSENT = ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")

        val BOUND_SERVICES = listOf(
                "com.talmeria.messenger.service.MfcChatTransportService",
                "com.talmeria.messenger.service.SupportTransportService")
    }
}

/**
 * Delivers a ResultReceiver's result through its handler, as Android does, instead of on the
 * sender's thread as Robolectric's own shadow does. Set for every test in robolectric.properties.
 */
@Implements(ResultReceiver::class)
class PostedResultReceiver {
    @RealObject
    private lateinit var real: ResultReceiver

    @Implementation
    fun send(resultCode: Int, resultData: Bundle?) {
        val deliver = Runnable {
            ReflectionHelpers.callInstanceMethod<Any>(real, "onReceiveResult",
                    ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, resultCode),
                    ReflectionHelpers.ClassParameter.from(Bundle::class.java, resultData))
        }
        ReflectionHelpers.getField<Handler?>(real, "mHandler")?.post(deliver) ?: deliver.run()
    }
}

/**
 * The JVM lacks Android's InetAddress.parseNumericAddress, which the VPN builder's String forms use.
 * Set for every test in robolectric.properties.
 */
@Implements(VpnService.Builder::class)
class DeviceVpnBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int) = real.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = real.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String) = real.addDnsServer(InetAddress.getByName(address))
}
