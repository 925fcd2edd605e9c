// Job 1: MainActivity's channel list from the embedded server (chips, search, favorites, relay, open), its empty states
// and a cached external list kept when auto-refresh is off.
package com.cyvidex.iptv

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvidex.iptv.data.AppSettings
import com.cyvidex.iptv.data.PlaylistStore
import com.cyvidex.iptv.model.Channel
import com.cyvidex.iptv.node.LocalServer
import com.cyvidex.iptv.service.LocalServerService
import com.cyvidex.iptv.ui.ChannelSession
import com.cyvidex.iptv.ui.MainActivity
import com.cyvidex.iptv.ui.PlayerActivity
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ChannelListTest {
    private val app get() = AppHost.app

    @After fun stop() = AppHost.stopServer()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    private fun holder(list: RecyclerView, i: Int) = list.adapter!!.let { ad ->
        ad.createViewHolder(list, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) }.itemView
    }

    private fun rows(list: RecyclerView) = (0 until list.adapter!!.itemCount).map {
        val v = holder(list, it)
        (v.findViewById<TextView>(R.id.headerText) ?: v.findViewById(R.id.nameText)).text.toString()
    }

    @Test fun listFromEmbeddedServer() {
        AppHost.feedServer()
        val ctl = launch()
        val a = ctl.get()
        val list = a.findViewById<RecyclerView>(R.id.channelList)
        val status = a.findViewById<TextView>(R.id.statusText)
        val chips = a.findViewById<LinearLayout>(R.id.groupBar)
        val search = a.findViewById<EditText>(R.id.searchInput)
        val chipTexts = { (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text.toString() } }
        assertTrue(AppHost.loopUntil(60_000) { status.text.contains("3 个频道") })
        assertEquals(listOf("News · 2", "CCTV-1", "CCTV-13", "Movies · 1", "Movie One"), rows(list))
        assertEquals(listOf("全部 3", "收藏 0", "News 2", "Movies 1"), chipTexts())

        holder(list, 2).findViewById<View>(R.id.starText).performClick()
        assertEquals(setOf("CCTV-13|http://127.0.0.1:1905/live/cctv13.m3u8"), AppSettings(app).favorites())
        assertEquals("收藏 1", chipTexts()[1])
        chips.findViewWithTag<View>("__favorites__").performClick()
        assertEquals(listOf("News · 1", "CCTV-13"), rows(list))
        holder(list, 1).findViewById<View>(R.id.starText).performClick()
        assertEquals(emptySet<String>(), AppSettings(app).favorites())
        chips.findViewWithTag<View>("Movies").performClick()
        assertEquals(listOf("Movies · 1", "Movie One"), rows(list))

        a.findViewById<View>(R.id.btnSearch).performClick()
        val movie = listOf("Movies · 1", "Movie One")
        for ((q, hits) in listOf("cctv13" to listOf("News · 1", "CCTV-13"), "movies" to movie, "ONE" to movie,
                "news" to listOf("News · 2", "CCTV-1", "CCTV-13"))) {
            search.setText(q)
            assertEquals(q, hits, rows(list))
        }
        search.setText("zzz")
        assertEquals(a.getString(R.string.empty_search), a.findViewById<TextView>(R.id.emptyText).text.toString())
        a.findViewById<View>(R.id.btnCloseSearch).performClick()
        assertEquals(movie, rows(list))

        chips.findViewWithTag<View>("__all__").performClick()
        holder(list, 4).performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals("Movie One", ChannelSession.channels[ChannelSession.index].name)

        AppSettings(app).relay = 2
        ctl.pause().resume()
        assertTrue(AppHost.loopUntil(30_000) { status.text.contains("全代理模式") })
        assertEquals(LocalServer.subscribeUrl() + "?relay=2", PlaylistStore.load(app)!!.source)
    }

    @Test fun emptyPlaylistThenRetry() {
        AppHost.feedServer("#EXTM3U\n#EXTINF:-1,No url\n")
        LocalServerService.start(app)
        assertTrue(AppHost.loopUntil(60_000) { LocalServer.probe() })
        AppSettings(app).apply { embeddedServer = false; sourceUrl = LocalServer.subscribeUrl(); configured = true }
        val a = launch().get()
        val empty = a.findViewById<TextView>(R.id.emptyText)
        assertTrue(AppHost.loopUntil { empty.text.contains("未解析到任何频道") })
        a.findViewById<View>(R.id.btnSearch).performClick()
        a.findViewById<EditText>(R.id.searchInput).setText("x")
        assertEquals(a.getString(R.string.empty_channels), empty.text.toString())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.emptyLayout).visibility)
        a.findViewById<View>(R.id.btnCloseSearch).performClick()
        AppHost.feedServer()
        a.findViewById<View>(R.id.btnEmptyAction).performClick()
        assertTrue(AppHost.loopUntil { a.findViewById<RecyclerView>(R.id.channelList).adapter!!.itemCount == 5 })
        assertEquals(View.GONE, a.findViewById<View>(R.id.emptyLayout).visibility)
    }

    @Test fun cachedExternalListWithoutAutoRefreshIsNotFetched() {
        var hits = 0
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> hits++; ex.sendResponseHeaders(404, -1); ex.close() }
            start()
        }
        val source = "http://127.0.0.1:${server.address.port}/interface.m3u"
        AppSettings(app).apply { embeddedServer = false; sourceUrl = source; configured = true; autoRefresh = false }
        PlaylistStore.save(app, listOf(Channel("A", "http://127.0.0.1:1/a", "G", null, null)), source)
        val status = launch().get().findViewById<TextView>(R.id.statusText)
        AppHost.loopUntil(3_000) { hits > 0 }
        server.stop(0)
        assertEquals(0, hits)
        assertTrue(status.text.toString(), status.text.contains("缓存"))
    }
}
