// EPG: now texts in the channel list, XMLTV times, epg-cache.txt round trip and TTL, now/next lookup.
package com.cyvidex.iptv.data

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvidex.iptv.AppHost
import com.cyvidex.iptv.R
import com.cyvidex.iptv.model.Channel
import com.cyvidex.iptv.ui.MainActivity
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class EpgRepositoryTest {
    private var http: HttpServer? = null
    /**
     * Switches the EPG endpoint between 200 and 503 to simulate the feed going down.
     */
    private var up = true
    /**
     * Current time cut to whole seconds, because XMLTV times carry only seconds, so parsed times
     * equal these values exactly.
     */
    private val now = System.currentTimeMillis() / 1000 * 1000
    private val h = 3_600_000L

    /**
     * EpgStore holds shared state, so each test starts from an empty store.
     */
    @Before fun clear() = EpgStore.clear()
    @After fun stop() { http?.stop(0); AppHost.stopServer() }

    @Test fun listShowsNowTexts() {
        AppHost.feedServer()
        // The feed's programme is expected to start half an hour before now. Clock texts are built
        // for both the truncated and the current time, so the check passes if the two fall either
        // side of a clock boundary.
        val start = setOf(now, System.currentTimeMillis()).map { EpgRepository.clock(it - h / 2) }
        val list = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.channelList)
        assertTrue(AppHost.loopUntil(60_000) { groupTexts(list).any { it.contains("Morning News") } })
        val rows = groupTexts(list)
        // Three rows in list order. The middle row shows only its group "News" because it has no
        // current programme text.
        assertEquals(3, rows.size)
        assertTrue(rows[0], start.any { rows[0] == "News · $it Morning News" })
        assertEquals("News", rows[1])
        assertTrue(rows[2], start.any { rows[2] == "Movies · $it Space Film" })
    }

    @Test fun timesLookupCacheAndTtl() {
        val utc = fmt("UTC"); val sh = fmt("Asia/Shanghai")
        // "Now" starts in UTC and stops in Shanghai time, each with its offset. "Next" has no
        // offset but is written in Shanghai time, and the lookup expects now + h and now + 2h, so
        // times without an offset must be read as +0800.
        var xml = """<tv>
            <programme channel="CCTV1" start="${utc.format(now - h)} +0000" stop="${sh.format(now + h)} +0800"><title>Now</title></programme>
            <programme channel="CCTV1" start="${sh.format(now + h)}" stop="${sh.format(now + 2 * h)}"><title>Next</title></programme>
            <programme channel="film" start="${utc.format(now - h)} +0000" stop="${utc.format(now + h)} +0000"><title>Film</title></programme>
            </tv>"""
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/playback.xml") { ex ->
                val b = xml.toByteArray()
                ex.sendResponseHeaders(if (up) 200 else 503, b.size.toLong()); ex.responseBody.use { it.write(b) }
            }
            start()
        }
        // Only /playback.xml is served, so ensureLoaded must reach that path from the playlist URL
        // interface.m3u on the same host.
        val source = "http://127.0.0.1:${http!!.address.port}/interface.m3u"
        val load = { runBlocking { EpgRepository(AppHost.app).ensureLoaded(source) } }
        // The name "CCTV-1 高清" has to match the programmes listed under channel id "CCTV1".
        val byName = Channel("CCTV-1 高清", "u", "g", null, null)
        // The last two checks show that tvg-id matches without regard to case or hyphen ("FILM"
        // matches "film", "cctv-1" matches "CCTV1"), and that the id is used over the channel
        // name.
        val check = {
            assertEquals(listOf(now - h, now + h, now + h, now + 2 * h), EpgStore.lookup(byName).flatMap { listOf(it.start, it.stop) })
            assertEquals("Now", EpgStore.now(byName, now)?.title)
            assertEquals("Next", EpgStore.now(byName, now + h)?.title)
            assertEquals(listOf("Now", "Next"), EpgStore.upcoming(byName, now).map { it.title })
            assertEquals("Film", EpgStore.now(Channel("CCTV-1", "u", "g", null, "FILM"), now)?.title)
            assertEquals("Now", EpgStore.now(Channel("x", "u", "g", null, "cctv-1"), now)?.title)
        }
        assertTrue(load())
        check()
        // With the feed returning 503 and memory cleared, loading still succeeds and gives the
        // same data, so it comes from epg-cache.txt.
        up = false
        EpgStore.clear()
        assertTrue(load())
        check()
        val cache = File(AppHost.app.filesDir, "epg-cache.txt")
        // The cache header "EPG1\t<time>" is rewritten to 7 hours ago. With the feed down, the
        // aged cache is no longer accepted and load returns false.
        cache.writeText(cache.readText().replaceFirst(Regex("^EPG1\t\\d+"), "EPG1\t${now - 7 * h}"))
        EpgStore.clear()
        assertFalse(load())
        up = true
        xml = xml.replace("Film", "Film 2")
        // Memory holds stale data stamped 7 hours old, so with the feed back up, load must fetch
        // again and replace it, giving "Film 2".
        EpgStore.replace(mapOf("film" to listOf(EpgProgram("film", now, now + h, "Old"))), now - 7 * h)
        assertTrue(load())
        assertEquals("Film 2", EpgStore.now(Channel("Film", "u", "g", null, null), now)?.title)
    }

    /**
     * Formats without an offset; the XML above adds "+0000" or "+0800" where one is wanted.
     */
    private fun fmt(zone: String) = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone(zone) }

    private fun groupTexts(list: RecyclerView): List<String> {
        @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>? ?: return emptyList()
        return (0 until adapter.itemCount).mapNotNull { i ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            // Rows without a groupText view are dropped by mapNotNull.
            holder.itemView.findViewById<TextView>(R.id.groupText)?.text?.toString()
        }
    }
}
