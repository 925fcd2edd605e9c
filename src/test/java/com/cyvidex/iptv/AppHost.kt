/*
 * Test-side host: does what Android does between the app's parts under Robolectric. It starts
 * the services the app asks for, runs the main looper against real time, feeds the embedded
 * server stand-in its data files and stops it again.
 */
package com.cyvidex.iptv

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyvidex.iptv.node.LocalServer
import com.cyvidex.iptv.service.LocalServerService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import java.util.TimeZone

object AppHost {
    private val services = ArrayList<ServiceController<LocalServerService>>()

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Starts and stops the services the app asked for, as the system would. */
    fun serveIntents() {
        val shadow = shadowOf(app)
        while (true) {
            val i: Intent = shadow.nextStartedService ?: break
            if (i.component?.className == LocalServerService::class.java.name) {
                services += Robolectric.buildService(LocalServerService::class.java, i).create().startCommand(0, services.size + 1)
            }
        }
        while (true) {
            val i: Intent = shadow.nextStoppedService ?: break
            if (i.component?.className == LocalServerService::class.java.name) {
                services.forEach { it.destroy() }; services.clear()
            }
        }
    }

    /** Runs the main looper (its clock in step with real time) until [done] or [timeoutMs]. */
    fun loopUntil(timeoutMs: Long = 30_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            serveIntents()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    /** Copies the start playlist and an EPG around the current time into the server's DATA_DIR. */
    fun feedServer(playlist: String = resource("start/playlist.m3u")) {
        val dir = LocalServer.dataDir(app).apply { mkdirs() }
        File(dir, "playlist.m3u").writeText(playlist)
        File(dir, "epg.xml").writeText(epg(System.currentTimeMillis()))
    }

    fun epg(now: Long): String {
        val f = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return resource("start/epg.xml").replace("@START", f.format(now - 1_800_000))
            .replace("@STOP", f.format(now + 1_800_000)).replace("@LATER", f.format(now + 5_400_000))
    }

    fun resource(name: String): String =
        AppHost::class.java.classLoader!!.getResource(name)!!.readText()

    /** Stops the embedded server the way the app does and waits until port 1905 is free. */
    fun stopServer() {
        LocalServerService.stop(app)
        serveIntents()
        LocalServer.markStopped(app)
        val end = System.currentTimeMillis() + 10_000
        while (LocalServer.probe() && System.currentTimeMillis() < end) Thread.sleep(100)
    }

    /** The texts of the latest dialog if it is showing (title, message, views, buttons), one a line. */
    fun dialogText(): String =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::texts).orEmpty()

    private fun texts(v: View): String = when (v) {
        is TextView -> "${v.text}\n"
        is ViewGroup -> (0 until v.childCount).joinToString("") { texts(v.getChildAt(it)) }
        else -> ""
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest dialog. */
    fun clickDialog(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    }

    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /** Starts stubs/github-api.js on [port] and waits until it accepts connections. */
    fun githubStub(port: Int, releaseDir: File, projectDir: File): Process {
        val p = ProcessBuilder("node", "stubs/github-api.js", "$port", releaseDir.path, projectDir.path)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return p
            Thread.sleep(100)
        }
        p.destroy(); error("github-api stand-in did not start")
    }
}
