// Job 9: server source update and reset from Settings against the github-api stand-in, closing during an update;
// ServerUpdater's apply rules.
package com.cyvidex.iptv.net

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.cyvidex.iptv.AppHost
import com.cyvidex.iptv.R
import com.cyvidex.iptv.data.AppSettings
import com.cyvidex.iptv.node.LocalServer
import com.cyvidex.iptv.ui.SettingsActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.nio.file.Files

// Own sandbox (instrumentedPackages), so ServerUpdater reads the iptv.github.* properties set here.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.cyvidex.iptv.net"])
class ServerUpdaterTest {
    /**
     * One port for the class, shared by all its test instances.
     */
    companion object { val port = AppHost.freePort() }
    private val up = Files.createTempDirectory("upstream").toFile()
    /**
     * The local project directory that apply writes into and that reset deletes.
     */
    private val local = LocalServer.projectDir(AppHost.app)
    private lateinit var stub: Process

    private fun write(dir: File, vararg files: Pair<String, String>) =
        files.forEach { (name, text) -> File(dir, name).apply { parentFile!!.mkdirs() }.writeText(text) }
    private fun pkg(deps: String) = """{"version":"1.5.4","dependencies":{$deps}}"""
    private fun tree(dir: File) = dir.walk().filter { it.isFile }.map { it.relativeTo(dir).path }.sorted().toList()
    /**
     * Downloads branch "main" with a no-op progress callback, then applies it. Failures surface as
     * exceptions through runBlocking.
     */
    private fun update() = runBlocking { ServerUpdater.apply(AppHost.app, ServerUpdater.download(AppHost.app, "main") {}) }

    @Before fun start() {
        System.setProperty("iptv.github.api", "http://127.0.0.1:$port/repos/o/iptv")
        System.setProperty("iptv.github.codeload", "http://127.0.0.1:$port/zip/refs/heads")
        // Local side: foo is declared as ^1.0.0 with 1.2.0 installed, and app.js holds "old",
        // which the rollback checks look for.
        write(local, "package.json" to pkg("\"foo\":\"^1.0.0\""), "node_modules/foo/package.json" to """{"version":"1.2.0"}""",
            "app.js" to "old", "bootstrap.mjs" to "local")
        write(up, "package.json" to pkg("\"foo\":\"^1.3.0\",\"puppeteer\":\"^22.0.0\""), "app.js" to "const han = /\\p{Han}+/u;",
            "lib/util.js" to "new", "bootstrap.mjs" to "upstream", "scripts/build.js" to "x", "bump-version.js" to "x",
            "node_modules/foo/index.js" to "x", ".github/ci.yml" to "x", "COMMIT_MSG" to "Fix parser\n\nbody")
        stub = AppHost.githubStub(port, File(up, "none"), up)
    }

    @After fun stop() { stub.destroy(); up.deleteRecursively() }

    @Test fun updateAndResetFromSettings() {
        val s = AppSettings(AppHost.app)
        var a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Before any sync, the version comes from the local package.json.
        assertEquals("当前版本：内置 1.5.4（未同步上游）", a.findViewById<TextView>(R.id.serverCommitText).text)
        a.findViewById<View>(R.id.btnCheckServer).performClick()
        assertTrue(AppHost.loopUntil { "内置服务端有更新" in AppHost.dialogText() })
        val sha = runBlocking { ServerUpdater.latest() }!!.sha
        // The update dialog must show the version, the 7-character sha followed by a date starting
        // with "20", and the first line of the commit message.
        assertTrue(AppHost.dialogText().let { "（1.5.4）" in it && "\n${sha.take(7)} · 20" in it && "\nFix parser\n" in it })
        AppHost.clickDialog(BUTTON_POSITIVE)
        assertTrue(AppHost.loopUntil { s.serverSynced })
        assertEquals(sha, s.serverCommit)
        assertEquals("已更新 3 个文件，正在重启…", ShadowToast.getTextOfLatestToast())
        // A restart kills the process and starts the launcher activity.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
        assertEquals(Intent.ACTION_MAIN, shadowOf(a).nextStartedActivity.action)
        assertEquals(listOf("COMMIT_MSG", "app.js", "bootstrap.mjs", "lib/util.js", "node_modules/foo/package.json", "package.json"), tree(local))
        // \p{Han} is replaced by explicit CJK code point ranges.
        assertEquals("const han = /[\\u3400-\\u4DBF\\u4E00-\\u9FFF\\uF900-\\uFAFF]+/u;", File(local, "app.js").readText())
        assertEquals("local", File(local, "bootstrap.mjs").readText())

        a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("当前版本：${sha.take(7)}", a.findViewById<TextView>(R.id.serverCommitText).text)
        a.findViewById<View>(R.id.btnResetServer).performClick()
        AppHost.clickDialog(BUTTON_POSITIVE)
        assertTrue(AppHost.loopUntil { ShadowToast.getTextOfLatestToast() == "已重置，正在重启…" })
        // Reset deletes the project directory and clears both the synced flag and the stored
        // commit.
        assertTrue(!local.exists() && !s.serverSynced && s.serverCommit.isEmpty())
        assertEquals(Intent.ACTION_MAIN, shadowOf(a).nextStartedActivity.action)
    }

    @Test fun closingSettingsDuringUpdateShowsNoError() {
        val ctl = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        ctl.get().findViewById<View>(R.id.btnCheckServer).performClick()
        assertTrue(AppHost.loopUntil { "内置服务端有更新" in AppHost.dialogText() })
        AppHost.clickDialog(BUTTON_POSITIVE)
        // Runs one main-looper task so the update starts before the activity is torn down.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask()
        ctl.pause().stop().destroy()
        // No failure dialog may appear within 5 s of closing, and app.js stays as it was.
        assertFalse(AppHost.loopUntil(5_000) { "更新失败" in AppHost.dialogText() })
        assertEquals("old", File(local, "app.js").readText())
    }

    @Test fun applyRules() {
        write(up, "package.json" to pkg("\"foo\":\"^1.0.0\",\"bar\":\"^1.0.0\""))
        // bar is a new dependency with nothing installed locally, so the update is refused and the
        // message names it.
        assertThrows(IOException::class.java) { update() }.let { assertTrue(it.message!!, "bar" in it.message!!) }
        write(up, "package.json" to pkg("\"foo\":\"^2.0.0\""))
        // ^2.0.0 asks for major 2 while foo 1.2.0 is installed, so the update is refused.
        assertThrows(IOException::class.java) { update() }.let { assertTrue(it.message!!, "主版本 2" in it.message!!) }
        File(up, "package.json").delete()
        File(up, "app.js").renameTo(File(up, "main.js"))
        // With no package.json and no app.js upstream, the update is refused and the local files
        // stay unchanged.
        assertThrows(IOException::class.java) { update() }
        assertEquals("old", File(local, "app.js").readText())

        File(up, "main.js").renameTo(File(up, "app.js"))
        // A directory at lib/util.js makes writing that file fail partway through. The rollback
        // must then restore the earlier tree and the old app.js; the empty directory is not
        // listed, because tree lists only files.
        File(local, "lib/util.js").mkdirs()
        assertThrows(IOException::class.java) { update() }.let { assertTrue(it.message!!.startsWith("写入失败，已回滚")) }
        assertEquals(listOf("app.js", "bootstrap.mjs", "node_modules/foo/package.json", "package.json"), tree(local))
        assertEquals("old", File(local, "app.js").readText())

        with(ServerUpdater) {
            // \p{N} inside a class is expanded to ASCII, Arabic-Indic and fullwidth digits. \p{Zs}
            // outside a class becomes a bracketed class of its own, and \p{Nd} inside an existing
            // class is spliced in. A property with no mapping, such as Greek, throws IOException.
            assertEquals("/[0-9\\u0660-\\u0669\\uFF10-\\uFF19_]/", patchUnicode("/[\\p{N}_]/"))
            assertEquals("/[a-z] [ \\u00A0\\u2000-\\u200A\\u3000]/ [\\d0-9\\u0660-\\u0669\\uFF10-\\uFF19]",
                patchUnicode("/[a-z] \\p{Zs}/ [\\d\\p{Nd}]"))
            assertThrows(IOException::class.java) { patchUnicode("/\\p{Greek}/") }
        }
    }
}
