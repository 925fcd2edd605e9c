/*
 * Plays an IPTV URL through Media3 ExoPlayer into a PlayerView and reports readiness, end, video
 * size and errors to an IptvPlayer.Listener. play() bumps a generation counter, tears down any
 * previous player and builds an OkHttp data source that carries the caller's headers. It then runs
 * a short HTTP probe on a background thread to guess HLS or DASH when the URL has no recognised
 * extension. The result is posted back to the main thread, where startPlayer builds the player
 * only if no newer play() or release() has changed the generation. Stats, seeking and aspect mode
 * act on the current player and return neutral values when none exists.
 */
package com.cyvidex.iptv.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Media3 / ExoPlayer engine.
 * - Builds the HTTP data source with UA + custom request headers.
 * - Probes the stream (resolving redirects) and sniffs Content-Type to pick the right
 *   MediaItem.mimeType for URLs without a known extension.
 */
class ExoEngine(
    private val context: Context,
    private val view: PlayerView,
) : IptvPlayer {

    override val tag = "EXO"
    override var listener: IptvPlayer.Listener? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One daemon thread, so probes run one at a time in submission order and never keep the
     * process alive.
     */
    private val probeExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "exo-stream-probe").apply { isDaemon = true }
    }
    private var player: ExoPlayer? = null
    /**
     * Last video format with a positive width seen in onTracksChanged; stats() prefers its size
     * over lastWidth/lastHeight, and release clears it.
     */
    private var videoFormat: Format? = null
    private var lastWidth = 0
    private var lastHeight = 0
    /** 0 = fit (default), 1 = zoom to fill (AspectRatioFrameLayout.RESIZE_MODE_ZOOM). */
    private var aspect = IptvPlayer.ASPECT_FIT
    /** Monotonic session id; bumped each play()/release() so stale async probes self-cancel. */
    private var generation = 0

    override fun play(url: String, headers: Map<String, String>) {
        // Incrementing before anything else means a probe still pending from an earlier call will
        // see a different generation and drop its result.
        val gen = ++generation
        releaseInternal(gen)

        val okhttp = OkHttpDataSource.Factory(
            OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .build(),
        ).setUserAgent("AkiraIPTV/1.0 (Android)").apply {
            // Default request properties go on every request this factory makes, so playlist and
            // segment fetches carry the same headers.
            if (headers.isNotEmpty()) setDefaultRequestProperties(headers)
        }
        val dataSourceFactory = DefaultDataSource.Factory(context, okhttp)

        // Off-main: sniff Content-Type only when the URL has no telling extension.
        // If the sniff fails, mime is null and ExoPlayer infers the type.
        probeExecutor.execute {
            // A recognised extension skips the network probe entirely, and ExoPlayer infers the
            // type from the URL.
            val mime = if (hasKnownExtension(url)) null else sniffMime(url, headers)
            mainHandler.post {
                // Example: play(A), then play(B) before A's probe returns, leaves generation at 2
                // while A captured 1, so only B's probe starts a player.
                if (gen != generation) return@post // superseded by a newer play()/release()
                startPlayer(url, mime, dataSourceFactory)
            }
        }
    }

    /** Build the ExoPlayer (main thread) and attach the URL + detected mime. */
    private fun startPlayer(url: String, mime: String?, dataSourceFactory: DefaultDataSource.Factory) {
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
        val p = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        // Stored before any listener is attached so releaseInternal can always reach the player
        // that was built.
        player = p
        view.player = p
        // The stored aspect mode may have been set while no player existed, so it is reapplied to
        // the view on every start.
        applyAspect()

        p.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            /* handleAudioFocus = */ true,
        )

        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    // READY can return after rebuffering, so onPrepared may fire more than once
                    // for one play().
                    Player.STATE_READY -> listener?.onPrepared()
                    Player.STATE_ENDED -> listener?.onEnded()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                listener?.onError(describe(error))
            }

            // Kept so stats() still has a size when no video format with a positive width was
            // captured.
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                lastWidth = videoSize.width
                lastHeight = videoSize.height
                listener?.onVideoSize(videoSize.width, videoSize.height)
            }

            override fun onTracksChanged(tracks: Tracks) {
                // Capture the video format (codec / frame rate) for stats().
                for (group in tracks.groups) {
                    if (group.type != C.TRACK_TYPE_VIDEO) continue
                    val tg = group.mediaTrackGroup
                    for (i in 0 until tg.length) {
                        val f = tg.getFormat(i)
                        // Overwritten on every tracks change with the last video format that has a
                        // width. It is not cleared if later tracks carry no video.
                        if (f.width > 0) videoFormat = f
                    }
                }
            }
        })

        val item = MediaItem.Builder().setUri(url).apply {
            if (mime != null) setMimeType(mime)
        }.build()
        p.setMediaItem(item)
        p.prepare()
        p.playWhenReady = true
    }

    private fun hasKnownExtension(url: String): Boolean {
        // The query string is cut off and the text lowercased, so "…/live.M3U8?token=1" matches
        // while "…/play?f=.ts" does not.
        val path = url.substringBefore('?').lowercase()
        return listOf(".m3u8", ".m3u", ".mpd", ".mp4", ".flv", ".ts", ".mkv", ".mov", ".webm")
            .any { path.endsWith(it) }
    }

    /**
     * HTTP-probe the stream (follows redirects) and decide the MIME type:
     *  - final URL ends .m3u8/.m3u -> HLS
     *  - Content-Type mpegurl / dash -> HLS / DASH
     *  - body sniff: #EXTM3U or #EXT-X-STREAM-INF -> HLS, <MPD -> DASH
     *  - anything else -> null (let ExoPlayer infer)
     * Uses a Range GET that reads only the head. Returns null on any failure -> ExoPlayer infers.
     */
    private fun sniffMime(url: String, headers: Map<String, String>): String? = runCatching {
        // The Range header asks for the first 2048 bytes only. Caller headers are applied
        // afterwards, so one with the same name replaces the User-Agent or Range set here.
        val req = Request.Builder().url(url)
            .header("User-Agent", "AkiraIPTV/1.0 (Android)")
            .header("Range", "bytes=0-2047")
            .apply { headers.forEach { (k, v) -> header(k, v) } }
            .build()
        // A fresh client with shorter timeouts than the playback client, so a slow probe delays
        // startup by a bounded time.
        val probe = OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
        probe.newCall(req).execute().use { resp ->
            val finalLower = resp.request.url.toString().substringBefore('?').lowercase()
            when {
                // Tests the URL after redirects, so a short link that lands on a .m3u8 is still
                // treated as HLS.
                finalLower.endsWith(".m3u8") || finalLower.endsWith(".m3u") -> MimeTypes.APPLICATION_M3U8
                (resp.header("Content-Type") ?: "").lowercase().contains("mpegurl") ->
                    MimeTypes.APPLICATION_M3U8
                (resp.header("Content-Type") ?: "").lowercase().contains("dash+xml") ->
                    MimeTypes.APPLICATION_MPD
                else -> {
                    // request(512) waits until 512 bytes are buffered or the body ends. Reading a
                    // clone leaves the buffer untouched, and minOf stops a 300-byte body from
                    // over-reading.
                    val head = resp.body?.source()?.let { src ->
                        src.request(512)
                        src.buffer.clone().readUtf8(minOf(512, src.buffer.size))
                    } ?: ""
                    when {
                        // startsWith needs the marker at byte zero, while the contains check finds
                        // a master-playlist tag anywhere in the first 512 characters.
                        head.startsWith("#EXTM3U") || head.contains("#EXT-X-STREAM-INF") ->
                            MimeTypes.APPLICATION_M3U8
                        head.startsWith("<MPD") -> MimeTypes.APPLICATION_MPD
                        else -> null
                    }
                }
            }
        }
    }.getOrNull()

    /**
     * Bumping the generation also cancels any probe still in flight.
     */
    override fun release() = releaseInternal(++generation)

    private fun releaseInternal(gen: Int) {
        player?.apply {
            // Each call is guarded on its own, so a throw from stop() still lets release() run.
            runCatching { stop() }
            runCatching { release() }
        }
        player = null
        videoFormat = null
        lastWidth = 0
        lastHeight = 0
        runCatching { view.player = null }
    }

    override fun stats(): VideoStats {
        val p = player ?: return VideoStats()
        // The format being played wins over the last one listed in the tracks.
        val vf = p.videoFormat ?: videoFormat
        // Amount buffered ahead of the playhead, clamped so it never goes negative.
        val bufferMs = (p.bufferedPosition - p.currentPosition).coerceAtLeast(0L)
        return VideoStats(
            width = vf?.width?.takeIf { it > 0 } ?: lastWidth,
            height = vf?.height?.takeIf { it > 0 } ?: lastHeight,
            frameRate = vf?.frameRate ?: 0f,
            bitrate = vf?.bitrate ?: 0,
            codecs = vf?.codecs ?: vf?.sampleMimeType,
            mimeType = vf?.sampleMimeType,
            bufferedMs = bufferMs,
            positionMs = p.currentPosition.coerceAtLeast(0L),
            durationMs = p.duration.takeIf { it > 0L } ?: 0L,
            droppedFrames = runCatching {
                // Decoder counters are null until a video decoder exists, which gives 0.
                p.videoDecoderCounters?.droppedBufferCount ?: 0
            }.getOrDefault(0),
        )
    }

    override fun setAspectMode(mode: Int) {
        aspect = mode
        applyAspect()
    }

    private fun applyAspect() {
        // Any mode other than 1 falls back to fit.
        view.resizeMode = if (aspect == IptvPlayer.ASPECT_CROP) AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        else AspectRatioFrameLayout.RESIZE_MODE_FIT
    }

    override fun canSeek(): Boolean {
        val p = player ?: return false
        val d = p.duration
        // Live or unknown-length streams report no positive duration, so they are never seekable.
        return p.isCurrentMediaItemSeekable && d > 0L && d != C.TIME_UNSET
    }

    override fun seekTo(positionMs: Long): Boolean {
        val p = player ?: return false
        if (!canSeek()) return false
        // Clamped to [0, duration − 500]: with a duration of 60000, a request for 70000 seeks to
        // 59500, and a 300 ms duration clamps every request to 0.
        return runCatching { p.seekTo(positionMs.coerceIn(0L, (p.duration - 500L).coerceAtLeast(0L))) }
            .isSuccess
    }

    override fun positionMs(): Long = player?.currentPosition?.coerceAtLeast(0L) ?: 0L
    /**
     * Unknown (TIME_UNSET) or non-positive durations are reported as 0.
     */
    override fun durationMs(): Long =
        (player?.duration ?: 0L).takeIf { it > 0L && it != C.TIME_UNSET } ?: 0L

    private fun describe(error: PlaybackException): String {
        // Maps common error codes to user-facing Chinese messages, some of which point the user to
        // other settings or the MPV engine. Any other code falls back to its errorCodeName, and
        // the result is prefixed with the engine label.
        val base = when (error.errorCode) {
            // ── Source unreachable ──
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "网络连接失败"
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "连接超时"
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
                "服务器返回错误状态码，可在设置里切换到「兼容」或「全代理」模式"
            PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE ->
                "返回内容不是视频流，可能被防盗链拦截"
            // ── Codec failures (suggest MPV) ──
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED -> "解码失败，换 MPV 内核试试"
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ->
                "流格式不支持，换 MPV 试试"
            else -> error.errorCodeName
        }
        return "EXO 播放失败：$base"
    }
}
