// DLNA cast against stubs/dlna-renderer.js: search, start, zapping while casting, refused cast falls back to local play.
package com.cyvidex.iptv.cast

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.PlayerView
import com.cyvidex.iptv.AppHost
import com.cyvidex.iptv.R
import com.cyvidex.iptv.model.Channel
import com.cyvidex.iptv.ui.ChannelSession
import com.cyvidex.iptv.ui.PlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.DatagramSocket
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class CastManagerTest {
    /**
     * The renderer stub writes one line per action it receives into this file, and the tests poll
     * it for exact lines.
     */
    private val record = File.createTempFile("renderer", ".txt")
    private var renderer: Process? = null
    /**
     * Each port is free when it is picked, because the socket bound to port 0 is closed at once.
     */
    private val httpPort = ServerSocket(0).use { it.localPort }
    /**
     * An iptv.ssdp.port already set in this JVM is reused; otherwise a free UDP port is taken.
     * Host and port are then set as system properties, so code in this JVM that reads iptv.ssdp.*
     * searches loopback on this port.
     */
    private val ssdpPort = (System.getProperty("iptv.ssdp.port") ?: "${DatagramSocket(0).use { it.localPort }}").also {
        System.setProperty("iptv.ssdp.host", "127.0.0.1"); System.setProperty("iptv.ssdp.port", it)
    }
    private val urls = listOf("http://stream.invalid/one.ts", "http://stream.invalid/two.ts")

    @After fun stop() { renderer?.destroy(); record.delete() }

    private fun startRenderer() {
        // The stub takes the SSDP port, the HTTP port and the record path. Its stderr is merged
        // into stdout.
        renderer = ProcessBuilder("node", "stubs/dlna-renderer.js", ssdpPort, "$httpPort", record.path).redirectErrorStream(true).start()
        // This blocks until the stub prints its first line, which is used as its ready signal.
        renderer!!.inputStream.bufferedReader().readLine()
    }

    private fun launch(): PlayerActivity {
        // Two channels named "one.ts" and "two.ts" by their last path segment, with playback
        // starting at the first.
        ChannelSession.channels = urls.map { Channel(it.substringAfterLast('/'), it, "G", null, null) }
        ChannelSession.index = 0
        return Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
    }

    /**
     * Waits up to 20 s for this exact line in the record.
     */
    private fun recorded(line: String) = AppHost.loopUntil(20_000) { record.readLines().contains(line) }

    @Test fun castButtonCastsAndZapSendsNewUrl() {
        startRenderer()
        val a = launch()
        a.findViewById<View>(R.id.btnCast).performClick()
        assertTrue(AppHost.loopUntil(20_000) { ShadowDialog.getLatestDialog() is AlertDialog })
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The device dialog lists only the stub's renderer, found by the SSDP search.
        assertEquals(listOf("Stand-in Renderer"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        list.performItemClick(list.getChildAt(0), 0, 0)
        assertTrue(recorded("SetAVTransportURI ${urls[0]}") && recorded("Play ${urls[0]}"))
        assertNotNull(a.castDevice)
        // Next while casting must send the second URL to the renderer, advance the session index
        // and keep casting, with no local player created.
        a.findViewById<View>(R.id.btnNext).performClick()
        assertTrue(recorded("Play ${urls[1]}"))
        assertEquals(1, ChannelSession.index)
        assertNotNull(a.castDevice)
        assertNull(a.findViewById<PlayerView>(R.id.exoView).player)
    }

    @Test fun refusedCastFallsBackToLocalPlay() {
        val a = launch()
        // No renderer runs in this test, so nothing should answer at this control URL and the cast
        // is refused. Starting the cast drops the local player first; after the failure castDevice
        // clears and local play returns.
        a.startCast(CastManager.Device("TV", "http://127.0.0.1:$httpPort/AVTransport/control", "http://127.0.0.1:$httpPort/d.xml"))
        assertNull(a.findViewById<PlayerView>(R.id.exoView).player)
        assertTrue(AppHost.loopUntil(20_000) { a.castDevice == null })
        assertTrue(AppHost.loopUntil(20_000) { a.findViewById<PlayerView>(R.id.exoView).player != null })
    }
}
