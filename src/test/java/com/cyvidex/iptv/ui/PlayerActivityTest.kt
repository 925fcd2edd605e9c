// PlayerActivity: EXO (media3) playback of HLS and DASH, engine cycle to the IJK/MPV stand-ins with the channel's headers,
// zap, info dialog, fallback to EXO; MpvEngine's resize and switch.
package com.cyvidex.iptv.ui

import android.graphics.SurfaceTexture
import android.os.Build
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.ui.PlayerView
import com.cyvidex.iptv.AppHost
import com.cyvidex.iptv.R
import com.cyvidex.iptv.data.AppSettings
import com.cyvidex.iptv.model.Channel
import com.cyvidex.iptv.player.IptvPlayer
import com.cyvidex.iptv.player.MpvEngine
import dev.jdtech.mpv.MPVLib
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    /**
     * Local server for the channel files from AppHost.media, plus b.m3u8 and guarded.m3u8.
     */
    private lateinit var http: HttpServer
    /**
     * The tests overwrite SDK_INT by reflection, so the real value is kept here and restored in
     * stop.
     */
    private val sdk = Build.VERSION.SDK_INT
    /**
     * Maps each surface callback to the Surface made for it. createSurfaces calls surfaceCreated
     * only once per callback, and stop releases every Surface.
     */
    private val surfaces = HashMap<SurfaceHolder.Callback, Surface>()
    /** guarded.m3u8 is served only with this Referer; the comma is part of the value. */
    private val referer = mapOf("Referer" to "http://a.example/?k=1,2")

    @Before fun serve() {
        // A master playlist with one 1280x720 variant at 2,500,000 bit/s. MPVLib in this document
        // reads these into width, height and video-bitrate. The info dialog then shows 1280 × 720
        // and 2500 kbps, which is 2,500,000 / 1000.
        val hls = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,CODECS=\"avc1.64001f\"\nv.m3u8\n".toByteArray()
        // guarded.m3u8 serves the same bytes as live.m3u8 and differs only in requiring the
        // Referer.
        val files = AppHost.media().let { it + ("b.m3u8" to hls) + ("guarded.m3u8" to it["live.m3u8"]!!) }
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val path = ex.requestURI.path
                // body becomes null for an unknown path. It also becomes null when guarded.m3u8 is
                // asked for without exactly the Referer value, comma included. Either case gets a
                // 404 with no body.
                val body = files[path.removePrefix("/")]
                    .takeIf { path != "/guarded.m3u8" || ex.requestHeaders.getFirst("Referer") == referer["Referer"] }
                if (body == null) ex.sendResponseHeaders(404, -1) else {
                    // The type is chosen by file extension. MPVLib takes file-format from it, and
                    // it parses the body as a playlist only when the type contains "mpegurl".
                    ex.responseHeaders.add("Content-Type", when (path.substringAfterLast('.')) {
                        "m3u8" -> "application/vnd.apple.mpegurl"; "mpd" -> "application/dash+xml"; else -> "audio/mp4"
                    })
                    ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body)
                }
                ex.close()
            }
            start()
        }
    }

    @After fun stop() {
        http.stop(0)
        surfaces.values.forEach { it.release() }
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }

    @Test fun playsCyclesEnginesZapsAndShowsInfo() {
        // The first channel is the guarded playlist, so every engine must send the channel's
        // Referer to get past the 404.
        val a = launch("guarded.m3u8", "b.m3u8", headers = referer)
        val engine = a.findViewById<TextView>(R.id.btnEngine)
        settle(a)
        val exo = a.findViewById<PlayerView>(R.id.exoView).player!!
        // Waits up to 20 seconds for EXO to play the served media to its end. The duration of 2000
        // ms is checked below.
        assertTrue(AppHost.loopUntil(20_000) { exo.playbackState == Player.STATE_ENDED })
        assertNull(exo.playerError)
        assertTrue(exo.currentManifest is HlsManifest && exo.currentTracks.isTypeSelected(C.TRACK_TYPE_AUDIO))
        assertEquals(2000L, exo.duration)
        // IJK is offered below Android 12 only.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        // Each click moves the engine button one step, EXO, then IJK, then MPV, and saves the
        // choice to AppSettings.
        for (tag in listOf("IJK", "MPV")) {
            engine.performClick()
            settle(a)
            assertEquals(tag, engine.text)
            assertEquals(tag, AppSettings(a).engine)
        }
        // From index 0 of two channels, "previous" wraps to index 1, which is also saved as the
        // last channel.
        a.findViewById<View>(R.id.btnPrev).performClick()
        assertEquals(1, ChannelSession.index)
        assertEquals(ChannelSession.channels[1].key, AppSettings(a).lastChannelKey)
        settle(a)
        a.findViewById<View>(R.id.btnInfo).performClick()
        // The info dialog's body text is the second child of the first view group in its content.
        val info = ShadowDialog.getLatestDialog().findViewById<android.view.ViewGroup>(android.R.id.content)
        val body = { (info.getChildAt(0) as android.view.ViewGroup).getChildAt(1) as TextView }
        // The resolution appears only after MPV has loaded b.m3u8 and reported its properties,
        // hence the polling.
        assertTrue(body().text.toString(), AppHost.loopUntil(20_000) { body().text.contains("分辨率　1280 × 720") })
        assertTrue(body().text.toString(), body().text.contains("码率　　2500 kbps") && body().text.contains("内核　　MPV"))
        // From index 1, "next" wraps back to index 0.
        a.findViewById<View>(R.id.btnNext).performClick()
        assertEquals(0, ChannelSession.index)
        assertEquals(ChannelSession.channels[0].key, AppSettings(a).lastChannelKey)
        settle(a)
        // One more click after MPV brings the cycle back to EXO.
        engine.performClick()
        settle(a)
        assertEquals("EXO", engine.text)
    }

    @Test fun failingEngineFallsBackToExo() {
        for (tag in listOf("IJK", "MPV")) {
            // missing.wav is not among the served files, so every engine gets a 404.
            val a = launch("missing.wav")
            val engine = a.findViewById<TextView>(R.id.btnEngine)
            val error = a.findViewById<TextView>(R.id.errorText)
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
            // IJK can be reached only while SDK_INT is 30, so the value is raised for the clicks
            // and restored right after.
            while (engine.text != tag) engine.performClick()
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
            // Surfaces are created on every poll so that MPV, which needs a surface, can start and
            // fail. The loop ends once the button shows EXO again and the error text is visible.
            assertTrue(AppHost.loopUntil(20_000) {
                createSurfaces(a.findViewById(R.id.mpvSurface))
                engine.text == "EXO" && error.visibility == View.VISIBLE
            })
            // The fallback to EXO leaves the saved engine as the one the user chose.
            assertEquals(tag, AppSettings(a).engine)
            // The error text must not name the engine that failed.
            assertTrue(error.text.toString(), !error.text.contains(tag))
        }
    }

    @Test fun mpvFollowsSurfaceSizeAndSwitchesWithEachPlaysHeaders() {
        val a = launch("live.m3u8")
        // The view is never attached to a window. Only this layout gives it its 1280x720 size.
        val view = SurfaceView(a).apply { layout(0, 0, 1280, 720) }
        val events = ArrayList<String>()
        val mpv = MpvEngine(a, view)
        mpv.listener = object : IptvPlayer.Listener {
            override fun onPrepared() {}
            override fun onVideoSize(width: Int, height: Int) {}
            override fun onError(message: String) { events += message }
            override fun onEnded() { events += "ended" }
        }
        val url = { path: String -> "http://127.0.0.1:${http.address.port}/$path" }
        mpv.play(url("b.m3u8"), emptyMap())
        // MPVLib sets "path" only after the server answers with a 2xx status, so this waits for a
        // successful load.
        assertTrue(AppHost.loopUntil(20_000) { createSurfaces(view); MPVLib.getPropertyString("path") == url("b.m3u8") })
        // The surface size is reported as widthxheight, here 1280x720.
        assertEquals("1280x720", MPVLib.getPropertyString("android-surface-size"))
        view.layout(0, 0, 640, 360)
        // The new size is delivered by calling surfaceChanged on each registered callback with a
        // holder that returns that callback's Surface.
        shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceChanged(holder(view, it), 0, 640, 360) }
        assertTrue(AppHost.loopUntil(20_000) { MPVLib.getPropertyString("android-surface-size") == "640x360" })
        // This loads only if MpvEngine passes the Referer in http-header-fields with its comma
        // escaped. MPVLib splits that list at unescaped commas.
        mpv.play(url("guarded.m3u8"), referer)
        assertTrue(AppHost.loopUntil(20_000) { MPVLib.getPropertyString("path") == url("guarded.m3u8") })
        // Running all posted main-thread work shows that the switch produced no error. It also
        // shows that MpvEngine did not turn the END_FILE, which MPVLib fires when the first file
        // is replaced, into an "ended" event.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), events)
        mpv.release()
    }

    @Test fun opensDashChannelInExo() {
        val a = launch("live.mpd")
        settle(a)
        val exo = a.findViewById<PlayerView>(R.id.exoView).player!!
        // The .mpd channel must be loaded as DASH and play without error.
        assertTrue(exo.currentManifest is DashManifest)
        assertNull(exo.playerError)
    }

    /**
     * The television qualifier selects the TV layout with its three-column channel panel.
     */
    @Config(qualifiers = "land-television")
    @Test fun tvOkOpensChannelPanelAndBackClosesAllColumns() {
        val a = launch("live.m3u8", "b.m3u8")
        settle(a)
        val columns = listOf(R.id.tvPanel, R.id.tvGroupPanel, R.id.tvPanelList).map { a.findViewById<View>(it) }
        // Before any key press, the overlay and all three panel columns are hidden.
        assertTrue(!a.findViewById<View>(R.id.overlay).isShown && columns.none { it.isShown })
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(columns.all { it.isShown })
        press(a, KeyEvent.KEYCODE_BACK)
        assertTrue(columns.none { it.isShown } && !a.findViewById<View>(R.id.tvEpgPanel).isShown)
        assertTrue(!a.isFinishing)
    }

    /**
     * Each path becomes a channel in group "G" on the local server, carrying the given headers.
     * Both session lists get the same channels, and playback starts at index 0.
     */
    private fun launch(vararg paths: String, headers: Map<String, String> = emptyMap()): PlayerActivity {
        val channels = paths.map { Channel(it, "http://127.0.0.1:${http.address.port}/$it", "G", null, null, headers) }
        ChannelSession.channels = channels
        ChannelSession.allChannels = channels
        ChannelSession.index = 0
        return Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
    }

    private fun press(a: PlayerActivity, key: Int) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        // Runs the main-thread work the key handling posted, so visibility can be checked right
        // after.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Creates the MPV surface as the system would, then waits until the spinner is gone. */
    private fun settle(a: PlayerActivity) = assertTrue(AppHost.loopUntil(20_000) {
        createSurfaces(a.findViewById(R.id.mpvSurface))
        // The error text must also be hidden. If playback fails, settle keeps polling until the 20
        // second limit, and its assertTrue then fails.
        a.findViewById<View>(R.id.loading).visibility != View.VISIBLE && a.findViewById<View>(R.id.errorText).visibility != View.VISIBLE
    })

    private fun createSurfaces(view: SurfaceView) {
        // Only callbacks without a Surface yet are handled, so repeated calls during polling do
        // not create a surface twice.
        for (cb in shadowOf(view).fakeSurfaceHolder.callbacks.filter { it !in surfaces }) {
            // A SurfaceTexture with texture name 0 is enough to construct a Surface object to hand
            // to the player.
            surfaces[cb] = Surface(SurfaceTexture(0))
            cb.surfaceCreated(holder(view, cb))
        }
    }

    /**
     * Delegates everything to the fake holder except getSurface, which returns the Surface made
     * for this callback.
     */
    private fun holder(view: SurfaceView, cb: SurfaceHolder.Callback): SurfaceHolder =
        object : SurfaceHolder by shadowOf(view).fakeSurfaceHolder { override fun getSurface() = surfaces[cb] }
}
