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
import java.nio.ByteBuffer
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

    /**
     * Copies the start playlist and an EPG around the current time into the server's DATA_DIR, and
     * the media of each of its /live/ channels into DATA_DIR/live.
     */
    fun feedServer(playlist: String = resource("start/playlist.m3u")) {
        val dir = LocalServer.dataDir(app).apply { mkdirs() }
        File(dir, "playlist.m3u").writeText(playlist)
        File(dir, "epg.xml").writeText(epg(System.currentTimeMillis()))
        val live = File(dir, "live").apply { mkdirs() }
        val files = media()
        files.forEach { (name, body) -> File(live, name).writeBytes(body) }
        Regex("/live/([^/?\\s]+\\.m3u8)").findAll(playlist).forEach { File(live, it.groupValues[1]).writeBytes(files.getValue("live.m3u8")) }
    }

    /**
     * A 2 s channel as an HLS media playlist (live.m3u8) and a DASH manifest (live.mpd) over the
     * same fragmented MP4: an init segment and two 1 s segments of 16-bit mono PCM at 8 kHz.
     */
    fun media(): Map<String, ByteArray> {
        val hls = "#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:1\n#EXT-X-MAP:URI=\"init.mp4\"\n" +
            "#EXTINF:1.0,\ns0.m4s\n#EXTINF:1.0,\ns1.m4s\n#EXT-X-ENDLIST\n"
        val dash = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT2S\" " +
            "minBufferTime=\"PT1S\"><Period><AdaptationSet mimeType=\"audio/mp4\"><Representation id=\"a\" " +
            "bandwidth=\"128000\"><SegmentTemplate timescale=\"8000\" duration=\"8000\" startNumber=\"0\" " +
            "initialization=\"init.mp4\" media=\"s\$Number\$.m4s\"/></Representation></AdaptationSet></Period></MPD>"
        val init = box("ftyp", "isom".toByteArray(), ints(0), "isom".toByteArray()) + box("moov",
            box("mvhd", ints(0, 0, 0, 8000, 0), ByteArray(80)),
            box("trak", box("tkhd", ints(7, 0, 0, 1, 0, 0), ByteArray(60)), box("mdia",
                box("mdhd", ints(0, 0, 0, 8000, 0, 0x55c40000)),
                box("hdlr", ints(0, 0), "soun".toByteArray(), ints(0, 0, 0), ByteArray(1)),
                box("minf", box("stbl",
                    box("stsd", ints(0, 1), box("sowt", ints(0, 1, 0, 0, 0x10010, 0, 8000 shl 16))),
                    box("stts", ints(0, 0)), box("stsc", ints(0, 0)), box("stsz", ints(0, 0, 0)), box("stco", ints(0, 0)))))),
            box("mvex", box("trex", ints(0, 1, 1, 800, 1600, 0))))
        // Ten samples of 800 frames a segment; trun's data offset runs from the start of moof to mdat's data.
        val segment = { n: Int ->
            val moof = { offset: Int ->
                box("moof", box("mfhd", ints(0, n + 1)), box("traf", box("tfhd", ints(0x20000, 1)),
                    box("tfdt", ints(0, n * 8000)), box("trun", ints(1, 10, offset))))
            }
            moof(moof(0).size + 8) + box("mdat", ByteArray(16000))
        }
        return mapOf("live.m3u8" to hls.toByteArray(), "live.mpd" to dash.toByteArray(), "init.mp4" to init,
            "s0.m4s" to segment(0), "s1.m4s" to segment(1))
    }

    private fun ints(vararg v: Int): ByteArray = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()

    /** An MP4 box: size, type and the parts of its body. */
    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { all, part -> all + part }
        return ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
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
