// Job 8: app update from Settings against the github-api stand-in, closing during the download; UpdateManager's asset
// choice, progress and version rules.
package com.cyvidex.iptv.net

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.cyvidex.iptv.AppHost
import com.cyvidex.iptv.R
import com.cyvidex.iptv.ui.SettingsActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    /**
     * Temporary folder holding the release files that AppHost.githubStub serves. The after-test
     * method deletes it.
     */
    private val rel = Files.createTempDirectory("release").toFile()
    private val port = AppHost.freePort()
    /**
     * The test that expects an IOException derives its failing URL from this one by replacing
     * "releases" with "x".
     */
    private val url = "http://127.0.0.1:$port/repos/o/r/releases/latest"
    private lateinit var stub: Process

    @Before fun start() {
        File(rel, "tag.txt").writeText("v1.6.0")
        File(rel, "notes.txt").writeText("Faster zapping")
        // The content is 300,000 bytes whose values wrap every 256. The byte comparison in
        // updateFromSettings can therefore catch a short or shifted copy. The size is also large
        // enough for download to report more than two progress steps.
        File(rel, "iptv-player.apk").writeBytes(ByteArray(300_000) { it.toByte() })
        // This is the asset that check picks when its second argument is true. With false it picks
        // iptv-player.apk, as the other assertions show.
        File(rel, "player-tv.apk").writeBytes(ByteArray(10))
        stub = AppHost.githubStub(port, rel, rel)
    }

    @After fun stop() { stub.destroy(); rel.deleteRecursively() }

    @Test fun updateFromSettings() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.updateInput).setText(url)
        a.findViewById<View>(R.id.btnCheckUpdate).performClick()
        // loopUntil polls until the dialog text starts with the heading, then the tag from tag.txt
        // and the notes from notes.txt, each on its own line.
        assertTrue(AppHost.loopUntil { AppHost.dialogText().startsWith("发现新版本 v1.6.0\nFaster zapping\n") })
        AppHost.clickDialog(DialogInterface.BUTTON_POSITIVE)
        var install: Intent? = null
        // nextStartedActivity removes each intent as it reads it, so the first non-null one is
        // kept in install for the checks below.
        assertTrue(AppHost.loopUntil { install = shadowOf(a).nextStartedActivity; install != null })
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("com.cyvidex.iptv.fileprovider", install!!.data!!.authority)
        // The installed file must be a byte-for-byte copy of iptv-player.apk. This shows that the
        // phone asset was chosen and fully written to cacheDir/update/update.apk.
        assertArrayEquals(File(rel, "iptv-player.apk").readBytes(), File(a.cacheDir, "update/update.apk").readBytes())
    }

    @Test fun closingSettingsDuringDownloadShowsNoFailure() {
        val ctl = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        ctl.get().findViewById<EditText>(R.id.updateInput).setText(url)
        ctl.get().findViewById<View>(R.id.btnCheckUpdate).performClick()
        assertTrue(AppHost.loopUntil { AppHost.dialogText().startsWith("发现新版本 v1.6.0\n") })
        AppHost.clickDialog(DialogInterface.BUTTON_POSITIVE)
        // This runs one task from the main looper's queue, letting work queued by the positive
        // click proceed before the activity is torn down.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask()
        ctl.pause().stop().destroy()
        // Because the condition never becomes true, loopUntil spends the full 5 seconds. The test
        // passes only if no toast starting with the download-failure prefix appears in that time.
        assertFalse(AppHost.loopUntil(5_000) { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("下载失败") })
    }

    @Test fun assetProgressAndVersionRules() = runBlocking {
        // With the second argument true, check returns the download URL of player-tv.apk.
        assertTrue(UpdateManager.check(url, true)!!.downloadUrl.endsWith("/download/player-tv.apk"))
        val phone = UpdateManager.check(url, false)!!
        val steps = ArrayList<Int>()
        val file = UpdateManager.download(AppHost.app, phone.downloadUrl) { steps += it }
        assertEquals(300_000L, file.length())
        // Progress must start at 0, end at 100 and never go down, since the list equals its sorted
        // copy. It must also have at least three values.
        assertTrue(steps.size > 2 && steps.first() == 0 && steps.last() == 100 && steps == steps.sorted())
        assertThrows(IOException::class.java) { runBlocking { UpdateManager.check(url.replace("releases", "x"), false) } }
        // Once every .apk asset is removed, check returns null instead of throwing.
        rel.listFiles()!!.filter { it.name.endsWith(".apk") }.forEach { it.delete() }
        assertNull(UpdateManager.check(url, false))

        with(UpdateManager) {
            assertTrue(isNewer(phone.versionName, currentVersion()))
            // Parts are compared as numbers: 10 beats 9. A leading lowercase v is ignored, an
            // extra nonzero part is newer, and a higher first part beats "1.9.9".
            assertTrue(isNewer("1.10", "1.9") && isNewer("v1.5.5", "1.5.4") && isNewer("1.5.4.1", "1.5.4") && isNewer("2", "1.9.9"))
            // A trailing zero part or a shorter version is not newer. An uppercase V makes isNewer
            // false. 1.9 is older than 1.10, which a plain string comparison would get wrong.
            assertFalse(isNewer("1.5.4.0", "1.5.4") || isNewer("1.5", "1.5.4") || isNewer("V1.5.4", "1.5.4") || isNewer("1.9", "1.10"))
        }
    }
}
