// Job 6: LocalServerService starts the embedded server (cmdline.txt argv, status file) and stops it; boot-failure fallback and version mark.
package com.cyvidex.iptv

import com.cyvidex.iptv.node.LocalServer
import com.cyvidex.iptv.service.LocalServerService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalServerTest {
    private val app get() = AppHost.app
    private val cmdline get() = File(app.filesDir, "cmdline.txt")
    /**
     * Returns -1 when the counter was never written, which keeps "no record" apart from a recorded
     * 0.
     */
    private fun fails() = app.getSharedPreferences("local_server_boot", 0).getInt("consecutive_fails", -1)

    /**
     * Deleting cmdline.txt makes later tests start with the default argv again.
     */
    @After fun stop() { cmdline.delete(); AppHost.stopServer() }

    @Test fun serviceStartsAndStops() {
        AppHost.feedServer()
        cmdline.writeText("node\n\n-e\nconsole.log('custom argv'); require('./app.js')\n")
        LocalServerService.start(app)
        assertTrue(AppHost.loopUntil(60_000) { LocalServer.status(app).first == LocalServer.State.RUNNING })
        assertTrue(LocalServer.probe())
        // A successful boot resets the consecutive failure counter to 0.
        assertEquals(0, fails())
        assertTrue(LocalServer.logFile(app).readText().contains("custom argv"))
        LocalServerService.stop(app)
        // Stopping goes through the service, so its pending intents are served before the status
        // is read.
        AppHost.serveIntents()
        assertEquals(LocalServer.State.STOPPED, LocalServer.status(app).first)
        assertTrue(AppHost.loopUntil(10_000) { !LocalServer.probe() })
    }

    @Test fun failedBootsFallBackToBundledProject() {
        // "false" exits at once, so every boot in this test fails.
        cmdline.writeText("false\n")
        val project = LocalServer.projectDir(app)
        val stale = File(project, "stale.js")
        val mark = File(project, ".extract_version")
        // start itself reports success, and readiness then times out after 600 ms, which counts as
        // one failed boot.
        fun boot() { assertTrue(LocalServer.start(app)); assertFalse(LocalServer.awaitReady(600)) }
        boot()
        assertEquals(1, fails())
        stale.writeText("x")
        boot()
        assertEquals(2, fails())
        assertTrue("same version reuses the project", stale.exists())
        // On the third failure the count drops back to 1 and stale.js is gone. After two failures
        // the extracted project is deleted and extracted again, and counting restarts.
        boot()
        assertEquals(1, fails())
        assertFalse("broken project deleted", stale.exists())
        assertTrue(File(project, "app.js").exists())
        stale.writeText("x")
        // A different version mark forces a new extraction even below the failure limit, and the
        // mark is rewritten to the bundled version.
        mark.writeText("old")
        boot()
        assertFalse("new version re-extracted", stale.exists())
        assertEquals("22-1.5.4", mark.readText())
        assertEquals(LocalServer.State.FAILED, LocalServer.status(app).first)
    }
}
