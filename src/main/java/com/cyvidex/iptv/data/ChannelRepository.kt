/*
 * Downloads an M3U playlist over HTTP on the IO dispatcher, checks and parses it, then hands the
 * list and request URL to PlaylistStore.save. fetch builds the URL with buildUrl, then throws
 * IOException on a non-success status, an empty body, text without #EXTINF or zero parsed
 * channels. ping sends a HEAD request to the source without relay and turns any failure into
 * false. Both use one shared client that follows redirects.
 */
package com.cyvidex.iptv.data

import android.content.Context
import com.cyvidex.iptv.model.Channel
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 订阅拉取与解析层。
 * 组装订阅地址（自动拼接 relay 参数）→ 拉取 M3U 文本 → 解析 → 按请求 URL 缓存到本地。
 */
class ChannelRepository(private val context: Context) {

    data class Result(
        val channels: List<Channel>,
        val requestUrl: String,
        val finalUrl: String,
        val savedAt: Long
    )

    /**
     * callTimeout caps the whole call at 180 s, covering redirects and the slow body reads that
     * readTimeout allows.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .followRedirects(true)
        .retryOnConnectionFailure(true)
        .build()

    /** 拼接最终订阅地址：relay>0 时替换已有的 relay=数字，否则追加 relay 参数 */
    fun buildUrl(source: String, relay: Int): String {
        val s = source.trim()
        if (s.isEmpty()) return s
        if (relay <= 0) return s
        /**
         * If "relay=" is present but not followed by digits, the regex finds nothing and the URL
         * is returned unchanged.
         */
        return if (s.contains("relay=")) {
            Regex("relay=\\d+").replace(s, "relay=$relay")
        } else {
            val sep = if (s.contains('?')) '&' else '?'
            "$s${sep}relay=$relay"
        }
    }

    suspend fun fetch(source: String, relay: Int): Result = withContext(Dispatchers.IO) {
        val requestUrl = buildUrl(source, relay)
        if (requestUrl.isBlank()) throw IOException("订阅地址为空")

        val req = Request.Builder()
            .url(requestUrl)
            .header("User-Agent", "AkiraIPTV/1.0 (Android)")
            .header("Accept", "*/*")
            .build()

        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("服务器返回 HTTP ${resp.code}")
            val text = resp.body?.string().orEmpty()
            if (text.isBlank()) throw IOException("订阅内容为空")
            if (!text.contains("#EXTINF", ignoreCase = true)) {
                throw IOException("返回内容不是 M3U，检查地址是否指向 /interface.m3u")
            }
            val list = M3uParser.parse(text)
            if (list.isEmpty()) throw IOException("未解析到任何频道")

            // Runs only after every check has passed, so a failed fetch never reaches the save.
            PlaylistStore.save(context, list, requestUrl)
            // finalUrl is the URL after redirects and can differ from requestUrl.
            Result(
                channels = list,
                requestUrl = requestUrl,
                finalUrl = resp.request.url.toString(),
                savedAt = System.currentTimeMillis()
            )
        }
    }

    /** HEAD 探测订阅地址，响应成功返回 true，出错返回 false */
    suspend fun ping(source: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            // With relay 0 this is only the trimmed source; a blank or malformed URL makes
            // Request.Builder throw, which runCatching turns into false.
            val url = buildUrl(source, 0)
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "AkiraIPTV/1.0 (Android)")
                .head()
                .build()
            client.newCall(req).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }
}
