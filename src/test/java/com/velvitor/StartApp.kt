/*
 * Drives the app under Robolectric from a scripted list of actions and records every resulting
 * screen as a text dump and, when native graphics works, as a PNG. The single test first opens a
 * local socket whose accepted connections are discarded, and points the VNN server property at it.
 * It then launches through AppHost and, for each action, calls act, pumps the host and calls show.
 * act resolves view ids through find, which searches the showing latest dialog before the activity
 * window. show walks the same roots with texts, then paints the activity and any dialog onto one
 * bitmap.
 */
package com.velvitor

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * The app's start under Robolectric (not a test): launches the app from its manifest's launcher with
 * the stand-ins running, applies the actions of the system property "actions" (separated by ';'):
 * `tap <id>`, `check <id>`, `type <id> <text>`, `back`, `wait <ms>`, prints the visible texts after
 * each, and saves a PNG of the screen to target/screens where native graphics draws.
 * The VNN server setting points at an endpoint this start opens on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // Port 0 lets the system pick a free port, which is read back through localPort, so
        // parallel runs never clash over a fixed port.
        val endpoint = ServerSocket(0)
        // Being a daemon, this endless accept loop does not keep the JVM alive once the test ends.
        thread(isDaemon = true) { while (true) endpoint.accept() }
        // Set before host.launch() so anything reading the property during start-up already sees
        // this endpoint.
        System.setProperty("velvitor.vnn.server", "127.0.0.1:" + endpoint.localPort)

        val host = AppHost()
        host.launch()
        host.pump(1000)
        show(host, 0, "start")
        // A missing property gives an empty string, which splits into one blank entry that the
        // filter drops, leaving only the start screen; "tap a; ; back" yields ["tap a", "back"].
        val actions = System.getProperty("actions", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
        // Steps are numbered from 1 here because the start screen took step 0.
        for ((i, action) in actions.withIndex()) {
            act(host, action)
            host.pump(1500)
            show(host, i + 1, action)
        }
    }

    private fun act(host: AppHost, action: String) {
        // The limit of 3 keeps spaces in typed text: "type name John Smith" splits into ["type",
        // "name", "John Smith"]; "type name" alone sets empty text through getOrElse.
        val words = action.split(' ', limit = 3)
        when (words[0]) {
            "back" -> host.activity!!.onBackPressed()
            "wait" -> host.pump(words[1].toLong())
            "tap", "check" -> find(host, words[1]).performClick()
            "type" -> (find(host, words[1]) as EditText).setText(words.getOrElse(2) { "" })
            else -> throw IllegalArgumentException("unknown action: $action")
        }
    }

    private fun find(host: AppHost, name: String): View {
        val activity = host.activity!!
        // Names are id resource names without the R.id prefix, resolved against the app's own
        // package.
        val id = activity.resources.getIdentifier(name, "id", activity.packageName)
        // The dialog root comes first, so when both roots hold the id, the dialog's view is
        // returned.
        for (root in roots(activity)) {
            root.findViewById<View>(id)?.let { return it }
        }
        throw IllegalArgumentException("no view with id $name on screen")
    }

    private fun roots(activity: Activity): List<View> {
        // Only the most recent dialog is considered, so an older dialog that is still showing is
        // never searched.
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        val list = ArrayList<View>()
        if (dialog != null && dialog.isShowing) list.add(dialog.window!!.decorView)
        list.add(activity.window.decorView)
        return list
    }

    private fun show(host: AppHost, step: Int, action: String) {
        val activity = host.activity
        println("== $step: $action -> ${activity?.javaClass?.simpleName}")
        if (activity == null) return
        for (root in roots(activity)) texts(root, "  ")
        ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
        try {
            val root = activity.window.decorView
            // coerceAtLeast(1) avoids createBitmap's rejection of a zero width or height, as a
            // decor view has before its first layout.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            root.draw(canvas)
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let {
                // The dialog window is measured by hand at 90% of the screen width (1080 px gives
                // 972) and at most the screen height; it is then centred by shifting the canvas by
                // half the leftover space.
                it.measure(View.MeasureSpec.makeMeasureSpec(root.width * 9 / 10, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.AT_MOST))
                it.layout(0, 0, it.measuredWidth, it.measuredHeight)
                canvas.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f)
                it.draw(canvas)
            }
            // Files are named by step, so a rerun overwrites 0.png, 1.png and so on, while
            // higher-numbered files from a longer earlier run stay.
            val file = File("target/screens/$step.png")
            file.parentFile.mkdirs()
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  screen: ${file.path}")
        } catch (e: Throwable) {
            println("  screen: not drawn here (${e.javaClass.simpleName})")
        }
    }

    private fun texts(view: View, indent: String) {
        // isShown is false when this view or any ancestor is hidden, so returning here skips the
        // whole hidden subtree.
        if (!view.isShown) return
        // Empty text views are skipped, except edit fields, which print their hint in brackets
        // instead.
        if (view is TextView && (view.text.isNotEmpty() || view is EditText)) {
            // Views without an id, or whose id has no resource entry, get an empty name and no #
            // suffix.
            val name = if (view.id > 0) try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
            val mark = if (view is CheckBox) (if (view.isChecked) "[x] " else "[ ] ") else ""
            val state = if (!view.isEnabled) " (disabled)" else ""
            // Newlines become " / " so that each view prints on one line.
            val text = if (view.text.isEmpty()) "[${view.hint ?: ""}]" else view.text.toString().replace("\n", " / ")
            println("$indent$mark$text$state" + if (name.isNotEmpty()) "  #$name" else "")
        }
        // The indent is passed down unchanged, so the output is a flat list rather than a tree.
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), indent)
    }
}
