// Job 7: AdminActivity shows LocalServer.adminUrl() of the running server; spinner, reload and back buttons.
package com.cyvidex.iptv

import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.cyvidex.iptv.node.LocalServer
import com.cyvidex.iptv.service.LocalServerService
import com.cyvidex.iptv.ui.AdminActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AdminActivityTest {
    @After fun stop() = AppHost.stopServer()

    @Test fun adminPage() {
        AppHost.feedServer()
        LocalServerService.start(AppHost.app)
        assertTrue(AppHost.loopUntil(60_000) { LocalServer.probe() })
        val a = Robolectric.buildActivity(AdminActivity::class.java, Intent(AppHost.app, AdminActivity::class.java)).setup().get()
        val view = a.findViewById<WebView>(R.id.adminWeb)
        val web = shadowOf(view)
        assertEquals(LocalServer.adminUrl(), web.lastLoadedUrl)
        val page = URL(web.lastLoadedUrl).openConnection() as HttpURLConnection
        assertEquals(200, page.responseCode)
        assertTrue(page.inputStream.reader().readText().contains("CCTV-13"))
        val spinner = a.findViewById<View>(R.id.adminLoading)
        web.webViewClient.onPageStarted(view, web.lastLoadedUrl, null)
        assertEquals(View.VISIBLE, spinner.visibility)
        web.webViewClient.onPageFinished(view, web.lastLoadedUrl)
        assertEquals(View.GONE, spinner.visibility)
        a.findViewById<View>(R.id.btnAdminReload).performClick()
        assertEquals(1, web.reloadInvocations)
        val back = a.findViewById<View>(R.id.btnAdminBack)
        web.setCanGoBack(true)
        back.performClick()
        assertEquals(1, web.goBackInvocations)
        assertFalse(a.isFinishing)
        web.setCanGoBack(false)
        back.performClick()
        assertTrue(a.isFinishing)
    }
}
