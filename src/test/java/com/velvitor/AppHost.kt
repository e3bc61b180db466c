package com.velvitor

import android.app.Activity
import android.app.IntentService
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays the part of Android's activity and service managers for the app under Robolectric:
 * started services run (an IntentService instance per start, one instance of any other service),
 * bound services hand out their real binders, and started activities are launched on a stack.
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
    }

    @Suppress("UNCHECKED_CAST")
    private fun service(cls: Class<*>): Service =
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
            activities.lastOrNull()?.let { if (!it.get().isFinishing) it.pause().stop() }
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            activities.add(Robolectric.buildActivity(cls, intent).setup())
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        val BOUND_SERVICES = listOf(
                "com.talmeria.messenger.service.MfcChatTransportService",
                "com.talmeria.messenger.service.SupportTransportService")
    }
}
