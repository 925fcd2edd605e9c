/*
 * Wraps the mpv library as an IptvPlayer that renders into a SurfaceView. Every mpv call runs on
 * one single-thread executor that every instance shares. Main-thread code and the surface
 * callbacks use the flags starting, ready, surface and pendingUrl to decide when to create the
 * core, attach the surface and load the URL. Property observers fill volatile snapshot fields off
 * the main thread, and stats() fills any gaps with blocking queries. Listener events are posted to
 * the main looper and dropped once release() has run.
 */
package com.cyvidex.iptv.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import dev.jdtech.mpv.MPVLib
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * 基于 libmpv（dev.jdtech:mpv-android）的播放引擎。
 *
 * 架构要点：
 * - libmpv 是单例 MPVLib，所有对它的调用（含 create/destroy）都放到专用的
 *   单线程 "mpv-core" 里串行化执行；
 *
 * Surface 生命周期是不确定的：宿主调用 `play()` 时，SurfaceView 的
 * `holder.surface` 可能尚未就绪。所以这里根据 surface 的 valid 状态以及保存的
 * url，延后或立即启动整个播放流程（创建内核、初始化、挂 Surface、播放），
 * 并用一个 SurfaceHolder.Callback 处理后续的 surface 出现/尺寸变化/销毁。
 */
class MpvEngine(
    private val context: Context, // 创建MPVLib用
    private val surfaceView: SurfaceView, // 渲染的目标Surface容器
) : IptvPlayer {

    override val tag = "MPV"
    override var listener: IptvPlayer.Listener? = null

    /**
     * Observer callbacks and CORE tasks run off the main thread, so listener calls go through this
     * handler to reach the host on the main looper.
     */
    private val main = Handler(Looper.getMainLooper()) // 在主线程中发送事件通知

    /**
     * Checked inside each posted runnable, so events queued before release() are dropped when they
     * finally run.
     */
    @Volatile private var released = false

    // 播放的三大前提：创建 MPVLib/surface/视频源url
    private var starting = false          // MPVLib 正在启动中
    /**
     * Set only on the CORE thread after init. Main-thread code reads it to choose between queuing
     * a URL and loading it directly.
     */
    @Volatile private var ready = false  // MPVLib create完成并且初始化完毕
    @Volatile private var surface: Surface? = null // attachSurface前置条件之一
    /**
     * Filled by play() and by load() when the core or surface is missing. It is cleared when the
     * startup block or surfaceCreated consumes it, and by release().
     */
    private var pendingUrl: String? = null      // 尚未加载的视频源url
    /**
     * Read by startMpv and by load, so each file is requested with the headers of the latest
     * play().
     */
    private var pendingHeaders: Map<String, String> = emptyMap() // 请求播放源时附带的请求头

    // attach surface
    private var attachedSurface: Surface? = null

    /**
     * Set on CORE before each loadfile. Until the file has loaded, an END_FILE that comes before
     * its START_FILE belongs to the file it replaces, and one that comes after it is a failed open.
     */
    @Volatile private var opening = false
    @Volatile private var started = false

    // 异步回调状态字段
    @Volatile private var obsBitrate = 0
    @Volatile private var obsDrops = 0
    @Volatile private var obsFps = 0.0
    @Volatile private var obsCache = 0.0
    @Volatile private var obsPosition = 0.0
    @Volatile private var obsDuration = 0.0
    @Volatile private var obsWidth = 0
    @Volatile private var obsHeight = 0
    @Volatile private var obsCodec: String? = null

    /**
     * Last size sent to onVideoSize. resetStats zeroes it, so a new stream reports its size even
     * if it matches the old one.
     */
    @Volatile private var reportedWidth = 0
    @Volatile private var reportedHeight = 0

    /**
     * Read by applyAspect: 1 sets panscan 1.0 (fill and crop), and any other value sets 0.0.
     */
    private var aspect = IptvPlayer.ASPECT_FIT // 显示模式，默认为0

    private var hardware = true

    private val observer = object : MPVLib.EventObserver {
        override fun eventProperty(property: String) {}
        // Receives the properties observed with the Long format. Width and height arrive as
        // separate events, so each one triggers a size check.
        override fun eventProperty(property: String, value: Long) {
            when (property) {
                "width" -> { 
                    obsWidth = value.toInt()
                    notifySizeIfReady()
                }
                "height" -> {
                    obsHeight = value.toInt()
                    notifySizeIfReady()
                }
                "video-bitrate" -> obsBitrate = value.toInt()
                "frame-drop-count" -> obsDrops = value.toInt()
            }
        }
        // estimated-vf-fps wins whenever it is positive. container-fps only fills obsFps while it
        // is still zero, so container 25.0 followed by an estimate of 24.97 leaves 24.97.
        override fun eventProperty(property: String, value: Double) {
            when (property) {
                "estimated-vf-fps" -> if (value > 0) obsFps = value
                "container-fps" -> if (obsFps <= 0 && value > 0) obsFps = value
                "demuxer-cache-time" -> obsCache = value
                "time-pos" -> obsPosition = value
                "duration" -> obsDuration = value
            }
        }
        override fun eventProperty(property: String, value: Boolean) {}
        // Whichever of video-codec or video-format arrives later and is non-blank overwrites
        // obsCodec.
        override fun eventProperty(property: String, value: String) {
            if (property == "video-codec" || property == "video-format") {
                if (value.isNotBlank()) obsCodec = value
            }
        }
        // Only FILE_LOADED and END_FILE are forwarded, as onPrepared and as onEnded or onError;
        // START_FILE only marks the opening file as started, and other event ids are ignored.
        override fun event(eventId: Int) {
            when (eventId) {
                MPVLib.mpvEventId.MPV_EVENT_START_FILE -> started = true
                MPVLib.mpvEventId.MPV_EVENT_FILE_LOADED -> {
                    opening = false
                    main.post {
                        if (!released) listener?.onPrepared()
                    }
                }
                MPVLib.mpvEventId.MPV_EVENT_END_FILE -> {
                    if (opening && !started) return
                    val failed = opening
                    opening = false
                    main.post {
                        if (!released) {
                            if (failed) listener?.onError("MPV 播放失败：无法打开该流") else listener?.onEnded()
                        }
                    }
                }
            }
        }
    }

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            // Stored first so that startMpv's completion step and attachCurrentSurface can find
            // it.
            surface = holder.surface
            // Starts the core only when a play() request is waiting. Without a pending URL, the
            // surface is just recorded.
            if (!ready && !starting && pendingUrl != null) {
                startMpv()  // Surface 在 play() 之后才就绪 → 此时启动
            } else if (ready) {
                // The core is already up: attach the surface, then play the URL that load()
                // deferred because no surface was present.
                attachCurrentSurface()
                pendingUrl?.let {
                    pendingUrl = null; load(it)      // 内核已就绪 → 补挂后补播
                }
            }
        }
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            surface = holder.surface
            if (ready) attachCurrentSurface() // 尺寸变化时重新绑定 Surface
        }
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            surface = null
            // Clearing this lets the next surfaceCreated attach the new surface instead of
            // skipping it as a duplicate.
            attachedSurface = null
            // Queued on CORE, so the detach runs after any mpv calls already queued.
            if (ready) CORE.execute { runCatching { MPVLib.detachSurface() } }
        }
    }

    init {
        surfaceView.setZOrderMediaOverlay(true)
        surfaceView.holder.addCallback(surfaceCallback)
    }

    /**
     * Runs on the observer thread. Example: width 1920 arrives while height is 0, so nothing is
     * sent. Height 1080 then posts 1920x1080 once, and a repeated 1920 posts nothing.
     */
    private fun notifySizeIfReady() {
        val w = obsWidth
        val h = obsHeight
        if (w <= 0 || h <= 0 || (w == reportedWidth && h == reportedHeight)) return // 尺寸无效或未变化时不重复通知
        reportedWidth = w
        reportedHeight = h
        // The size is recorded as reported even when no listener is set, so a listener added later
        // only hears of later changes.
        listener?.let { cb -> main.post { if (!released) cb.onVideoSize(w, h) } }
    }

    private fun attachCurrentSurface() {
        val s = surface ?: return
        // The same surface is not attached twice, but its new size is still sent.
        val attach = s != attachedSurface
        attachedSurface = s
        // The view size is read before queuing and sent as WxH, e.g. "1280x720". It is skipped
        // while the view has no layout size.
        val w = surfaceView.width
        val h = surfaceView.height
        CORE.execute {
            runCatching {
                if (attach) MPVLib.attachSurface(s)
                if (w > 0 && h > 0) {
                    MPVLib.setPropertyString("android-surface-size", "${w}x${h}")
                }
            }
        }
    }

    fun setHardwareDecode(enabled: Boolean) { hardware = enabled }

    fun setAspect(mode: Int) { aspect = mode }

    /**
     * URL and headers are recorded first, so whichever of startMpv or surfaceCreated finishes
     * setup can load them.
     */
    override fun play(url: String, headers: Map<String, String>) {
        pendingUrl = url // 等待ready=true后才消费并抹除
        pendingHeaders = headers // 创建mpv时用于设置请求头选项
        if (ready) {
            load(url)
            return
        }
        // A startup is in flight, and its completion block picks up the latest pendingUrl.
        if (starting) return
        // Surface 已经就绪时直接启动
        val s = surfaceView.holder.surface
        // If the surface is not valid yet, surfaceCreated calls startMpv later.
        if (s != null && s.isValid) {
            surface = s
            startMpv()
        }
    }

    /** 异步初始化内核并挂 Surface，完成后加载待播放的 url。 */
    private fun startMpv() {
        if (starting || ready) return
        // Set before queuing, so a second call made before CORE runs the block does not create the
        // core twice. On success it stays true, and ready takes over as the guard.
        starting = true
        CORE.execute {
            var created = false
            try {
                MPVLib.create(context.applicationContext)
                created = true

                // 软解
                MPVLib.setOptionString("vo", "gpu")
                MPVLib.setOptionString("gpu-context", "android")
                MPVLib.setOptionString("fbo-format", "rgb8") // 渲染目标使用 8-bit
                MPVLib.setOptionString("dither-depth", "8")
                MPVLib.setOptionString("gpu-dumb-mode", "yes")
                MPVLib.setOptionString("hwdec", "no")

                MPVLib.setOptionString("ao", "audiotrack")
                MPVLib.setOptionString("user-agent", "AkiraIPTV/1.0 (Android)")
                MPVLib.setOptionString("network-timeout", "15")
                MPVLib.setOptionString("cache", "yes")
                MPVLib.setOptionString("keep-open", "no")
                MPVLib.setOptionString("idle", "yes") // create后进入idle状态等待接收命令
                MPVLib.setOptionString("osc", "no")
                if (pendingHeaders.isNotEmpty()) {
                    MPVLib.setOptionString("http-header-fields", headerFields(pendingHeaders))
                }
                // The options above are set before init. The observer and property registrations
                // come after init.
                MPVLib.init()
                MPVLib.addObserver(observer)
                observeStats()
                // Set before posting, so load() in the posted block sees ready and sends loadfile
                // instead of re-queuing the URL.
                ready = true
                // Surface 已就绪 → 立即挂接
                if (surface != null) attachCurrentSurface()
                // 回到主线程加载待播放的 url，再通知 onPrepared
                main.post {
                    if (released) return@post
                    val url = pendingUrl
                    pendingUrl = null
                    if (url != null) load(url)
                    // This signals that the core is ready. FILE_LOADED also posts onPrepared, so
                    // the listener can receive it more than once per start.
                    surfaceView.post { if (!released) listener?.onPrepared() }
                }
            } catch (t: Throwable) {
                // Reset so that a later play() or surfaceCreated can try the startup again, on a
                // core created afresh.
                if (created) runCatching { MPVLib.destroy() }
                starting = false
                val msg = t.message ?: t.javaClass.simpleName
                main.post { if (!released) listener?.onError("MPV 内核不可用：$msg") }
            }
        }
    }

    private fun load(url: String) {
        if (!ready) { // 内核未就绪，先保存 url
            pendingUrl = url
            return
        }
        // Runs before the surface check, so the previous stream's snapshot is cleared even when
        // loading is deferred.
        resetStats()
        if (surface == null) { // 没有 Surface，等待 surfaceCreated 再播放
            pendingUrl = url
            return
        }
        val fields = headerFields(pendingHeaders)
        CORE.execute {
            runCatching {
                opening = true
                started = false
                // Each file is requested with its own play()'s headers.
                MPVLib.setPropertyString("http-header-fields", fields)
                // "replace" drops the current file and plays this one.
                MPVLib.command(arrayOf("loadfile", url, "replace"))
                // Queued after loadfile on the same thread, so the aspect mode is reapplied to
                // each new file.
                applyAspect()
            }.onFailure { e ->
                main.post { if (!released) listener?.onError("MPV 加载失败：${e.message}") }
            }
        }
    }

    override fun release() {
        // Flags are cleared on the caller thread at once, so getters return defaults and posted
        // events are dropped. The teardown waits behind any queued mpv work.
        released = true
        val wasReady = ready
        val wasStarting = starting
        ready = false
        starting = false
        pendingUrl = null
        resetStats()
        surfaceView.holder.removeCallback(surfaceCallback)
        if (wasReady || wasStarting) {
            CORE.execute {
                // A startup that was still queued or running has set ready if it made the core.
                if (!wasReady && !ready) return@execute
                // Teardown order: stop playback, unregister the observer, detach the surface, then
                // destroy the core. Each step's failure is ignored independently.
                runCatching { MPVLib.command(arrayOf("stop")) }
                runCatching { MPVLib.removeObserver(observer) }
                runCatching { MPVLib.detachSurface() }
                runCatching { MPVLib.destroy() }
            }
        }
    }

    override fun setAspectMode(mode: Int) {
        aspect = mode
        applyAspect()
    }

    /** 在内核线程上执行 block 并限时等待结果，超时或出错时返回 fallback。 */
    private fun <T> runOnCore(fallback: T, timeoutMs: Long, block: () -> T): T {
        return try {
            // Blocks the caller for up to timeoutMs. A timeout, an interruption or an exception
            // returns fallback, and the task is not cancelled, so it may still run on CORE later.
            CORE.submit(Callable { block() }).get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (t: Throwable) {
            fallback
        }
    }

    override fun canSeek(): Boolean {
        if (!ready || released) return false
        // Seekable only when the duration is between 1 s and 6 h. For example, 5400 gives true,
        // while 0 or 30000 gives false.
        return obsDuration in 1.0..MAX_SEEKABLE_SEC
    }

    override fun seekTo(positionMs: Long): Boolean {
        if(!canSeek()) {
            return false
        }
        // Example: 90500 ms becomes 90.5 s, clamped into [0, duration]. Locale.US keeps the
        // decimal separator a dot ("90.500").
        val sec = (positionMs / 1000.0).coerceIn(0.0, obsDuration)
        CORE.execute { runCatching {
            MPVLib.command(arrayOf("seek", String.format(Locale.US, "%.3f", sec), "absolute"))
        } }
        return true
    }

    override fun positionMs(): Long {
        if (!ready || released) return 0L
        // Converts seconds to milliseconds and turns negatives into 0.
        return (obsPosition * 1000.0).toLong().coerceAtLeast(0L)
    }

    override fun durationMs(): Long {
        if (!ready || released) return 0L
        // Uses the same range as canSeek, so any duration outside it reads as 0.
        return if (obsDuration in 1.0..MAX_SEEKABLE_SEC) (obsDuration * 1000.0).toLong() else 0L
    }

    private fun observeStats() {
        // A single runCatching wraps all registrations, so one failure silently skips the rest.
        runCatching {
            listOf("width", "height", "video-bitrate", "frame-drop-count").forEach {
                // Properties are grouped by value type to match the Long, Double and String
                // overloads of the observer.
                MPVLib.observeProperty(it, MPVLib.mpvFormat.MPV_FORMAT_INT64)
            }
            listOf("estimated-vf-fps", "container-fps", "demuxer-cache-time", "time-pos", "duration").forEach {
                MPVLib.observeProperty(it, MPVLib.mpvFormat.MPV_FORMAT_DOUBLE)
            }
            listOf("video-codec", "video-format").forEach {
                MPVLib.observeProperty(it, MPVLib.mpvFormat.MPV_FORMAT_STRING)
            }
        }
    }

    private fun resetStats() {
        obsWidth = 0; obsHeight = 0; obsFps = 0.0; obsBitrate = 0
        obsCodec = null; obsCache = 0.0; obsPosition = 0.0; obsDuration = 0.0
        obsDrops = 0; reportedWidth = 0; reportedHeight = 0
    }

    override fun stats(): VideoStats {
        // Any snapshot value still zero falls back to a blocking CORE query of up to 250 ms each,
        // so one call can block several times over.
        if (!ready || released) return VideoStats()
        // 合并：observeProperty 推过来的快照 + 即时查询兜底
        val w = if (obsWidth > 0) obsWidth else intProp("width")
        val h = if (obsHeight > 0) obsHeight else intProp("height")
        // The fallback keeps the observer's priority: the estimated rate first, then the container
        // rate.
        val fps = if (obsFps > 0) obsFps else {
            val e = doubleProp("estimated-vf-fps"); if (e > 0) e else doubleProp("container-fps")
        }
        val pos = if (obsPosition > 0) obsPosition else doubleProp("time-pos")
        val dur = if (obsDuration > 0) obsDuration else doubleProp("duration")
        val cache = if (obsCache > 0) obsCache else doubleProp("demuxer-cache-time")
        val fpsF = fps.toFloat()
        val bitrate = if (obsBitrate > 0) obsBitrate else intProp("video-bitrate")
        val codec = obsCodec ?: strProp("video-codec") ?: strProp("video-format")
        // The container has no observed field, so it is always queried.
        val container = strProp("file-format")

        val bufMs = (cache * 1000.0).toLong().coerceAtLeast(0L)
        val posMs = (pos * 1000.0).toLong().coerceAtLeast(0L)
        val durMs = if (dur > 0) (dur * 1000.0).toLong() else 0L
        return VideoStats(
            width = w,
            height = h,
            frameRate = fpsF,
            bitrate = bitrate,
            codecs = codec,
            mimeType = container,
            bufferedMs = bufMs,
            positionMs = posMs,
            durationMs = durMs,
            droppedFrames = if (obsDrops > 0) obsDrops else intProp("frame-drop-count"),
        )
    }

    /**
     * A null result, an exception or a timeout all yield 0.
     */
    private fun intProp(name: String): Int = runOnCore(0, 250L) {
            runCatching { MPVLib.getPropertyInt(name) ?: 0 }.getOrDefault(0)
    }

    private fun doubleProp(name: String): Double = runOnCore(0.0, 250L) {
            runCatching { MPVLib.getPropertyDouble(name) ?: 0.0 }.getOrDefault(0.0)
    }

    private fun strProp(name: String): String? = runOnCore(null, 250L) {
            // Blank strings become null, so the ?: chain in stats moves on to the next property
            // name.
            runCatching { MPVLib.getPropertyString(name) }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * Headers as "Name: value" pairs separated by commas, with each comma inside a pair escaped
     * as "\," so mpv keeps it. For example, Referer=a and Origin=b become "Referer: a,Origin: b".
     */
    private fun headerFields(headers: Map<String, String>) =
        headers.entries.joinToString(",") { (k, v) -> "$k: $v".replace(",", "\\,") }

    /** 通过 panscan 应用显示模式：1 为铺满裁切，其他为原始比例。 */
    private fun applyAspect() {
        // The mode is stored either way, and it is applied on the next load once the core is
        // ready.
        if (!ready) return
        CORE.execute {
            runCatching {
                when (aspect) {
                    IptvPlayer.ASPECT_CROP -> MPVLib.setPropertyDouble("panscan", 1.0)
                    else -> MPVLib.setPropertyDouble("panscan", 0.0)
                }
            }
        }
    }

    private companion object {
        /**
         * Six hours in seconds, i.e. 21600.0.
         */
        const val MAX_SEEKABLE_SEC = 6 * 60 * 60.0

        /** 单线程内核队列：所有 libmpv 调用（含 create/destroy）均在此串行执行。 */
        private val CORE: ExecutorService =
            Executors.newSingleThreadExecutor { r -> Thread(r, "mpv-core").apply { isDaemon = true } }
    }
}
