// Job 5: SettingsActivity saves its controls to AppSettings and shows admin addresses, QR and log dialogs.
package com.cyvidex.iptv.ui

import android.content.ClipboardManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cyvidex.iptv.AppHost
import com.cyvidex.iptv.R
import com.cyvidex.iptv.data.AppSettings
import com.cyvidex.iptv.node.LocalServer
import com.cyvidex.iptv.service.LocalServerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @Test fun controlsSaveAndServerTools() {
        val app = AppHost.app
        // The engine is preset to IJK. Once Settings opens, the saved value reads EXO and the IJK
        // option is disabled.
        val s = AppSettings(app).apply { engine = "IJK" }
        LocalServer.logFile(app).apply { parentFile!!.mkdirs() }.writeText((1..200).joinToString("\n") { "line $it" })
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        fun click(id: Int) = a.findViewById<View>(id).performClick()
        fun text(id: Int) = a.findViewById<TextView>(id).text.toString()

        assertEquals("EXO", s.engine)
        assertFalse(a.findViewById<View>(R.id.engineIjk).isEnabled)
        click(R.id.relay2); click(R.id.engineMpv); click(R.id.hwDecode); click(R.id.autoRefresh)
        // relay 2 and MPV are chosen. The hardware-decode and auto-refresh clicks leave both set
        // to false.
        assertEquals(listOf(2, "MPV", false, false), listOf(s.relay, s.engine, s.hardwareDecode, s.autoRefresh))

        val service = LocalServerService::class.java.name
        // Switching the embedded server off saves false and stops LocalServerService.
        click(R.id.embeddedServer)
        assertFalse(s.embeddedServer)
        assertEquals(service, shadowOf(app).nextStoppedService.component!!.className)
        // serverPaused is set first to show that switching the server back on clears it, starts
        // the service and fills the source field with the subscribe URL.
        s.serverPaused = true
        click(R.id.embeddedServer)
        assertTrue(s.embeddedServer && !s.serverPaused)
        assertEquals(service, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(LocalServer.subscribeUrl(), text(R.id.sourceInput))

        val lan = LocalServer.lanAdminUrl()
        assertEquals("本机：http://127.0.0.1:1905/admin", text(R.id.adminLocal))
        // The LAN line depends on whether the machine running the test has a LAN address, so both
        // outcomes are accepted.
        assertTrue(text(R.id.adminLan).startsWith(if (lan != null) "局域网：$lan\n" else "局域网：未检测到"))
        click(R.id.btnCopyLan)
        // With a LAN address, copying puts it on the clipboard. Without one, only a toast is
        // shown.
        if (lan != null) {
            assertEquals(lan, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        } else assertEquals("没检测到局域网 IP", ShadowToast.getTextOfLatestToast())
        click(R.id.btnQr)
        // The QR dialog shows the LAN admin URL, or the local one when no LAN address is found.
        AppHost.dialogText().let { assertTrue(it, it.startsWith("管理后台二维码\n") && "\n${lan ?: LocalServer.adminUrl()}\n" in it) }
        click(R.id.btnServerLog)
        AppHost.dialogText().let { assertTrue(it, it.startsWith("内置服务日志\n") && "\nline 81\n" in it && "line 80\n" !in it) }

        // The surrounding spaces are trimmed on save, and saving closes the activity.
        a.findViewById<EditText>(R.id.sourceInput).setText(" http://10.0.0.2:8080/tv.m3u ")
        click(R.id.btnSave)
        assertEquals("http://10.0.0.2:8080/tv.m3u", s.sourceUrl)
        assertTrue(a.isFinishing)
    }
}
