package com.cyvidex.iptv.data

import android.content.Context
import android.util.Xml
import com.cyvidex.iptv.model.Channel
import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

/*
 * 电子节目单（EPG）。
 *
 *   - 节目单地址：<播放源站点>/playback.xml，XMLTV 格式。
 *   - 解析结果放进 EpgStore（常驻内存），同时落盘到 filesDir 下的缓存文件。
 *   - 刷新套了个全局 mutex，避免自动刷新和手动刷新撞到一起并发拉取。
 */
class EpgRepository(private val context: Context) {

    fun baseUrlOf(sourceUrl: String): String {
        // 只要 scheme://host[:port] 部分。
        val withoutQuery = sourceUrl.substringBefore('?')
        val schemeEnd = withoutQuery.indexOf("://")
        if (schemeEnd < 0) return withoutQuery.trimEnd('/')
        val pathStart = withoutQuery.indexOf('/', schemeEnd + 3)
        return if (pathStart < 0) withoutQuery else withoutQuery.substring(0, pathStart)
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .callTimeout(150, TimeUnit.SECONDS)
        .build()

    /**
     * 确保该源的节目单已就绪（走缓存则秒开，否则拉取一次）。返回是否 Ready。
     * - force = false：有缓存直接用（它就是现成数据），缓存失效 / 缺失走网络。
     * - force = true：无视缓存强制拉取。
     *   失败时若已有旧数据仍返回 true（继续用旧单，比空着好）。
     */
    suspend fun ensureLoaded(sourceUrl: String, force: Boolean = false): Boolean {
        if (sourceUrl.isBlank()) return false
        return lock.withLock {
            withContext(Dispatchers.IO) {
                val fresh = System.currentTimeMillis() - EpgStore.loadedAt < CACHE_TTL_MS
                if (!force && EpgStore.isLoaded && fresh) return@withContext true
                if (!force && loadCache()) return@withContext true
                val ok = runCatching { fetch(baseUrlOf(sourceUrl)) }.isSuccess
                ok || EpgStore.isLoaded
            }
        }
    }

    /** 强制刷新（让数据变得最新）。 */
    suspend fun refresh(sourceUrl: String): Boolean = ensureLoaded(sourceUrl, force = true)

    private suspend fun fetch(baseUrl: String) = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/playback.xml")
            .header("User-Agent", "AkiraIPTV/1.0 (Android)")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("${response.code}")
            val body = response.body ?: error("节目单响应为空")
            body.byteStream().use { input ->
                val map = parse(input)
                val now = System.currentTimeMillis()
                EpgStore.replace(map, now)
                saveCache(now)
            }
        }
    }

    // 节目窗口：只保留开始时间在过去 12h 到未来 48h 之间的节目，解析阶段就按这窗口丢弃。
    private fun parse(input: InputStream): Map<String, List<EpgProgram>> {
        val now = System.currentTimeMillis()
        val windowStart = now - 12L * 3600_000L
        val windowEnd = now + 48L * 3600_000L
        val map = HashMap<String, MutableList<EpgProgram>>(1024)
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)

        var channel: String? = null
        var start = 0L
        var stop = 0L
        var inTitle = false
        val title = StringBuilder()

        var type = parser.eventType
        while (type != XmlPullParser.END_DOCUMENT) {
            when (type) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "programme" -> {
                        channel = parser.getAttributeValue(null, "channel")
                        start = parseTime(parser.getAttributeValue(null, "start"))
                        stop = parseTime(parser.getAttributeValue(null, "stop"))
                        title.setLength(0)
                    }
                    "title" -> inTitle = channel != null
                }
                XmlPullParser.TEXT -> if (inTitle) title.append(parser.text)
                XmlPullParser.END_TAG -> when (parser.name) {
                    "title" -> inTitle = false
                    "programme" -> {
                        val ch = channel
                        if (ch != null && start > 0L) {
                            // 保留窗口内（过去 12h + 未来 48h）。
                            if (start in windowStart..windowEnd) {
                                val t = title.toString().trim()
                                if (t.isNotEmpty()) {
                                    map.getOrPut(ch) { ArrayList(64) }.add(EpgProgram(ch, start, stop, t))
                                }
                            }
                        }
                        channel = null
                    }
                }
            }
            type = parser.next()
        }
        return map
    }

    private fun parseTime(raw: String?): Long {
        if (raw.isNullOrBlank()) return 0L
        val s = raw.trim()
        return runCatching {
            if (s.contains(' ')) withZone.parse(s)?.time ?: 0L
            else noZone.parse(s)?.time ?: 0L
        }.getOrDefault(0L)
    }

    private fun cacheFile(): File = File(context.filesDir, "epg-cache.txt")

    /** 把当前内存里的节目单落盘。格式按行：`key\tstart\tstop\ttitle`，第一行是头元信息。 */
    private fun saveCache(at: Long) {
        runCatching {
            val target = cacheFile()
            target.bufferedWriter(Charsets.UTF_8).use { w ->
                w.write("EPG1\t${at}\t${EpgStore.channelCount}\n")
                forEachProgram { p ->
                    w.write("${p.channel}\t${p.start}\t${p.stop}\t${p.title.replace('\n', ' ')}\n")
                }
            }
        }
    }

    private fun forEachProgram(block: (EpgProgram) -> Unit) {
        for (key in EpgStore.allKeys()) {
            for (p in EpgStore.byKey(key)) block(p)
        }
    }

    /** 冷启动时从磁盘恢复最近一次的节目单。有数据返回 true。
     *  刚通过 [EpgStore.replace] 把缓存数据读回来，loadedAt 就是 at。 */
    private fun loadCache(): Boolean = runCatching {
        val src = cacheFile()
        if (!src.isFile || src.length() < 32) return@runCatching false
        val map = HashMap<String, MutableList<EpgProgram>>(1024)
        val at = src.bufferedReader(Charsets.UTF_8).use { reader ->
            val header = reader.readLine()?.split('\t') ?: return@use 0L
            if (header.size < 2 || header[0] != "EPG1") return@use 0L
            val savedAt = header[1].toLongOrNull() ?: 0L
            // 缓存已超 TTL → 视作无效，让调用方走网络（否则会用着一份多天前的节目单不报缺）。
            if (System.currentTimeMillis() - savedAt > CACHE_TTL_MS) return@use 0L
            while (true) {
                val line = reader.readLine() ?: break
                val f = line.split('\t')
                if (f.size < 4) continue
                val start = f[1].toLongOrNull() ?: continue
                val stop = f[2].toLongOrNull() ?: continue
                map.getOrPut(f[0]) { ArrayList(32) }.add(EpgProgram(f[0], start, stop, f[3]))
            }
            savedAt
        }
        if (map.isEmpty() || at <= 0L) false
        else { EpgStore.replace(map, at); true }
    }.getOrDefault(false)

    companion object {
        // 全局 mutex：自动刷新和手动刷新可能同时进来，串行化避免重复拉取。
        private val lock = Mutex()

        // 缓存 TTL：6 小时。
        private const val CACHE_TTL_MS = 6 * 3600_000L

        // 共用单例（SimpleDateFormat 非线程安全，只在 fetch 的解析里用）。
        private val withZone = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        private val noZone = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        }

        fun nowText(channel: Channel, at: Long = System.currentTimeMillis()): String? =
            EpgStore.now(channel, at)?.let { "${clock(it.start)} ${it.title}" }

        fun clock(timestamp: Long): String =
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(timestamp)
    }
}
