/*
 * Finds DLNA media renderers on the local network and drives them with AVTransport SOAP commands.
 * search holds a Wi-Fi multicast lock while discover sends SSDP M-SEARCH datagrams and gathers
 * LOCATION headers until a deadline. describe then fetches each description, takes its
 * friendlyName and the controlURL of the first AVTransport service, and resolveUrl makes that URL
 * absolute. start, pause and stop post envelopes through soap to Device.controlUrl, and start
 * sends SetAVTransportURI before Play. describe and soap share one OkHttpClient.
 */
package com.cyvidex.iptv.cast

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * DLNA UPnP 投屏引擎：SSDP M-SEARCH 搜索 MediaRenderer → GET 设备描述解析 AVTransport
 * controlURL → SOAP 下发 SetAVTransportURI + Play。
 */
object CastManager {
    private const val TAG = "DLNA"
    // SSDP target; system properties iptv.ssdp.host / iptv.ssdp.port point discovery elsewhere.
    private val SSDP_HOST: String = System.getProperty("iptv.ssdp.host", "239.255.255.250")
    private val SSDP_PORT: Int = Integer.getInteger("iptv.ssdp.port", 1900)

    /**
     * controlUrl is the absolute http(s) endpoint that every SOAP action is posted to. location is
     * the description URL it came from.
     */
    data class Device(
        val name: String,
        val controlUrl: String,
        val location: String,
    )

    /**
     * Shared by describe and soap, so these connect and read limits apply to every HTTP call this
     * object makes.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    private const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"

    /** SSDP 局域网搜索可投屏设备（耗时约 [timeoutMs]）。整段包 Multicast 锁，响应才收得到。 */
    suspend fun search(context: Context, timeoutMs: Long = 5000): List<Device> =
        withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            // If the WifiManager lookup or acquire throws, the lock is null and discovery still
            // runs without it. With reference counting off, a single release frees the lock.
            val lock = runCatching {
                val wm = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                wm.createMulticastLock("iptv-dlna-cast").apply {
                    setReferenceCounted(false)
                    acquire()
                }
            }.getOrNull()
            try {
                discover(timeoutMs)
            } finally {
                // Runs even when discover throws, and any error from release is swallowed.
                runCatching { lock?.release() }
            }
        }

    private suspend fun discover(timeoutMs: Long): List<Device> = withContext(Dispatchers.IO) {
        val locations = mutableSetOf<String>()
        // A socket failure is only logged, and the code goes on with whatever LOCATIONs were
        // already collected, possibly none.
        runCatching {
            // 用临时端口 socket：既发又收。
            DatagramSocket(0).use { sock ->
                sock.broadcast = true
                sock.reuseAddress = true
                // A 400 ms receive timeout makes the loop wake up to recheck the deadline, so
                // listening can run up to about 400 ms past it.
                sock.soTimeout = 400
                val group = InetAddress.getByName(SSDP_HOST)
                // 每条 M-SEARCH 只带一个 ST，依次发送。
                val sts = listOf(
                    "urn:schemas-upnp-org:device:MediaRenderer:1",
                    AV_TRANSPORT,
                    "ssdp:all",
                )
                // The deadline is set before sending, so the three 120 ms sleeps count against
                // timeoutMs: with 5000 ms, about 4640 ms remain for listening.
                val deadline = System.currentTimeMillis() + timeoutMs
                sts.forEach { st ->
                    val msg = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: $st\r\n\r\n"
                    val data = msg.toByteArray()
                    sock.send(DatagramPacket(data, data.size, group, SSDP_PORT))
                    Log.i(TAG, "M-SEARCH 已发送 ST=$st localPort=${sock.localPort}")
                    Thread.sleep(120)
                }
                // The buffer is reused for every packet, and any reply longer than 4096 bytes is
                // cut at that length.
                val buf = ByteArray(4096)
                while (System.currentTimeMillis() < deadline) {
                    try {
                        val pkt = DatagramPacket(buf, buf.size)
                        sock.receive(pkt)
                        val text = String(pkt.data, 0, pkt.length)
                        Log.i(TAG, "收到响应 from=${pkt.address.hostAddress} len=${pkt.length} head=${text.take(120).replace('\n', '|')}")
                        text.split("\r\n", "\n").forEach { line ->
                            val idx = line.indexOf(':')
                            if (idx > 0 && line.substring(0, idx).equals("LOCATION", true)) {
                                locations += line.substring(idx + 1).trim()
                            }
                        }
                    } catch (_: SocketTimeoutException) {
                        // 本轮窗口结束，循环检查 deadline
                    }
                }
            }
        }.onFailure { Log.w(TAG, "SSDP 搜索异常", it) }
        Log.i(TAG, "SSDP 完成，收到 LOCATION ${locations.size} 个: $locations")

        // 取前 12 个 LOCATION，每个限时拉取设备描述。
        val devices = locations.take(12).map { loc ->
            val d = withTimeoutOrNull(4_000) { describe(loc) }
            Log.i(TAG, "describe $loc -> ${d?.name ?: "null"}")
            d
        }.filterNotNull().distinctBy { it.controlUrl }.sortedBy { it.name }
        Log.i(TAG, "可用投屏设备 ${devices.size} 个: ${devices.map { it.name }}")
        devices
    }

    /**
     * Returns null if the fetch fails, the body is blank, parsing throws, no AVTransport
     * controlURL is found, or the resolved URL does not start with "http".
     */
    private fun describe(location: String): Device? {
        val xml = runCatching {
            // The call's own 4 s timeout: the caller's limit cannot stop a blocking call.
            client.newCall(Request.Builder().url(location).header("User-Agent", "AkiraIPTV/1.0 (Android)").build())
                .apply { timeout().timeout(4, TimeUnit.SECONDS) }.execute().use { it.body?.string().orEmpty() }
        }.getOrNull()
        if (xml.isNullOrBlank()) { Log.w(TAG, "describe 拉取失败/为空: $location"); return null }
        // Pair<friendlyName, controlPath>
        val parsed = runCatching {
            // The lazy group with \s* around it trims whitespace from the name. If there is no
            // friendlyName, the name is empty.
            val name = Regex("<friendlyName>\\s*([^<]+?)\\s*</friendlyName>").find(xml)?.groupValues?.get(1).orEmpty()
            // DOT_MATCHES_ALL lets a service block span lines, and the lazy .*? keeps each
            // <service> block separate. The first block that mentions AVTransport anywhere in its
            // text is used.
            val avService = Regex("<service>.*?</service>", RegexOption.DOT_MATCHES_ALL)
                .findAll(xml).map { it.value }.firstOrNull { it.contains("AVTransport") }
            val control = avService?.let { Regex("<controlURL>\\s*([^<]+?)\\s*</controlURL>").find(it)?.groupValues?.get(1) }
            name to control
        }.getOrElse { e ->
            Log.w(TAG, "describe XML 解析异常: $location", e); return null
        }
        val (friendly, control) = parsed
        if (control.isNullOrBlank()) {
            Log.w(TAG, "describe 未找到 AVTransport controlURL: friendly=${friendly}")
            return null
        }
        val absolute = resolveUrl(location, control)
        Log.i(TAG, "describe 解析成功: friendly=$friendly control=$control -> $absolute")
        return absolute?.let {
            // A blank friendly name is replaced by the host of the description URL.
            if (!it.startsWith("http")) null
            else Device(name = friendly.ifBlank { URL(location).host }, controlUrl = it, location = location)
        }
    }

    private fun resolveUrl(base: String, path: String): String? = runCatching {
        if (path.startsWith("http://") || path.startsWith("https://")) path
        else {
            // A path without a leading slash is relative to the description's directory.
            URL(URL(base), path).toString()
        }
    }.getOrNull()

    /** 把 [uri] 投屏到 [device] 并开始播放。 */
    suspend fun start(
        device: Device,
        uri: String,
        title: String,
        lanIp: String? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        // 电视无法访问手机的 127.0.0.1，把本地播放地址替换为手机局域网 IP。
        val castUri = if (!lanIp.isNullOrBlank())
            // Plain substring replacement, so every occurrence anywhere in the URI is rewritten.
            uri.replace("127.0.0.1", lanIp).replace("localhost", lanIp)
        else uri
        // The DIDL-Lite metadata is escaped again when it is placed in CurrentURIMetaData, so it
        // is sent as text inside the SOAP body.
        val meta = """<DIDL-Lite xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:upnp="urn:schemas-upnp-org:metadata-1-0/upnp/" xmlns="urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/"><item id="0"><dc:title>${xmlEscape(title)}</dc:title><upnp:class>object.item.videoItem</upnp:class></item></DIDL-Lite>"""
        val setOk = soap(device, "SetAVTransportURI",
            "<InstanceID>0</InstanceID><CurrentURI>${xmlEscape(castUri)}</CurrentURI><CurrentURIMetaData>${xmlEscape(meta)}</CurrentURIMetaData>")
        Log.i(TAG, "SetAVTransportURI -> $setOk (${device.name}) uri=$uri out=$castUri")
        // Play is sent only after the renderer accepts the new URI.
        if (!setOk) return@withContext false
        val playOk = soap(device, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>")
        Log.i(TAG, "Play -> $playOk")
        playOk
    }

    suspend fun pause(device: Device): Boolean = withContext(Dispatchers.IO) {
        soap(device, "Pause", "<InstanceID>0</InstanceID>")
    }

    suspend fun stop(device: Device): Boolean = withContext(Dispatchers.IO) {
        soap(device, "Stop", "<InstanceID>0</InstanceID>")
    }

    /**
     * Success means an HTTP 2xx reply whose body has neither a SOAP fault nor a UPnPError. Any
     * exception, such as a network error or a bad URL, gives false.
     */
    private fun soap(device: Device, action: String, args: String): Boolean = runCatching {
        val envelope = """<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:$action xmlns:u="$AV_TRANSPORT">$args</u:$action></s:Body></s:Envelope>"""
        val req = Request.Builder()
            .url(device.controlUrl)
            .post(envelope.toByteArray().toRequestBody("text/xml; charset=\"utf-8\"".toMediaType()))
            .header("SOAPACTION", "\"$AV_TRANSPORT#$action\"")
            .header("User-Agent", "AkiraIPTV/1.0 (Android)")
            .build()
        client.newCall(req).execute().use {
            if (!it.isSuccessful) return@use false
            val body = it.body?.string().orEmpty()
            !body.contains("<s:Fault>") && !body.contains("UPnPError")
        }
    }.getOrDefault(false)

    /**
     * "&" is replaced first, so the "&" in the entities added afterwards is not escaped a second
     * time.
     */
    private fun xmlEscape(s: String) = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
