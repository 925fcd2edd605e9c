// ChannelRepository rules: relay parameter on the URL, fetch's rejections and the PlaylistStore cache it writes.
package com.cyvidex.iptv

import com.cyvidex.iptv.data.ChannelRepository
import com.cyvidex.iptv.data.PlaylistStore
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ChannelRepositoryTest {
    /**
     * Each path maps to a response body. "/none.m3u" has an #EXTINF line with no URL after it,
     * "/text" is not a playlist and "/empty" has no body. Any path not in the map gets a 404.
     */
    private val served = mapOf("/ok.m3u" to AppHost.resource("start/playlist.m3u"), "/text" to "hello",
        "/none.m3u" to "#EXTINF:-1,No url\n", "/empty" to "")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = served[ex.requestURI.path]?.toByteArray() ?: ByteArray(0)
            val code = if (ex.requestURI.path in served) 200 else 404
            // In HttpServer a length of -1 means no response body, so empty bodies and 404s send
            // nothing.
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    @After fun stop() = server.stop(0)

    @Test fun relayParameter() {
        val r = ChannelRepository(AppHost.app)
        // Surrounding spaces are trimmed, and relay 0 adds no parameter.
        assertEquals("http://h/i.m3u", r.buildUrl(" http://h/i.m3u ", 0))
        assertEquals("http://h/i.m3u?relay=1", r.buildUrl("http://h/i.m3u", 1))
        assertEquals("http://h/i.m3u?k=v&relay=2", r.buildUrl("http://h/i.m3u?k=v", 2))
        // An existing relay value is replaced where it stands, so "relay=1&k=v" becomes
        // "relay=2&k=v" rather than gaining a second relay.
        assertEquals("http://h/i.m3u?relay=2&k=v", r.buildUrl("http://h/i.m3u?relay=1&k=v", 2))
    }

    @Test fun fetchRejectsAndCaches() {
        val app = AppHost.app
        val base = "http://127.0.0.1:${server.address.port}"
        val r = ChannelRepository(app)
        runBlocking {
            val got = r.fetch("$base/ok.m3u", 1)
            assertEquals("$base/ok.m3u?relay=1", got.requestUrl)
            // The first channel of the bundled playlist carries this user agent as an EXTVLCOPT
            // header.
            assertEquals(mapOf("http-user-agent" to "TestAgent/1.0"), got.channels[0].headers)
            for (path in listOf("/missing", "/empty", "/text", "/none.m3u")) {
                // Each case must fail with IOException: a 404, an empty body, plain text and a
                // playlist without a stream URL. The path is the assertion message, so a failure
                // names its case.
                assertTrue(path, runCatching { r.fetch(base + path, 0) }.exceptionOrNull() is IOException)
            }
            // This runs after the four failed fetches and still matches the first result, so a
            // rejected fetch leaves the cache from the successful one in place.
            val cached = PlaylistStore.load(app)!!
            assertEquals(got.channels, cached.channels)
            assertEquals(got.requestUrl, cached.source)
        }
    }
}
