/*
 * Plays a URL through ijkplayer onto the given SurfaceView and forwards its callbacks to the
 * shared IptvPlayer.Listener. play always releases the previous player, rejects https URLs with an
 * error, then builds a new IjkMediaPlayer, sets its options and listeners, and prepares it
 * asynchronously. The hardware flag is read only while play sets options, so setHardwareDecode
 * takes effect on the next play call. Duration, position and seek all go through the single player
 * field and return 0 or false when it is null or throws.
 */
package com.cyvidex.iptv.player

import android.content.Context
import android.view.SurfaceView
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * IJK（ijkplayer）引擎：构造时需要 SurfaceView 作为渲染面。
 *
 * 配置：
 *   - 解码：是否启用 MediaCodec 硬解由 [setHardwareDecode] 控制；
 *     mediacodec-handle-resolution-change=1：处理分辨率变化；
 *   - opensles=0：不用 OpenSL ES，走 AudioTrack；
 *   - framedrop=1 允许丢帧以保持音画同步；
 *   - packet-buffering=0 低延迟；skip_loop_filter=48 省解码。
 *
 * 不支持 HTTPS 源。
 */
class IjkEngine(
    context: Context,
    private val surfaceView: SurfaceView,
) : IptvPlayer {

    override val tag = "IJK"
    override var listener: IptvPlayer.Listener? = null
    override fun supportsAspect() = false // IJK 无原生画面模式

    private var player: IjkMediaPlayer? = null

    /** 是否启用 MediaCodec 硬解（false 则软解）。 */
    fun setHardwareDecode(enabled: Boolean) { hardware = enabled }

    private var hardware: Boolean = true

    override fun play(url: String, headers: Map<String, String>) {
        // Runs before the https check, so an https request also stops whatever was playing.
        release()
        // IJK 不支持 HTTPS 源，直接上报建议换内核
        if (url.startsWith("https://", ignoreCase = true)) {
            listener?.onError("IJK 不支持 HTTPS 源（该版本未编译 TLS），建议用 EXO / MPV")
            return
        }
        // apply finishes before the assignment, so if any step throws (including a missing native
        // library) player stays null and only onError is sent.
        try {
            player = IjkMediaPlayer().apply {
                // 解码
                setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", if (hardware) 1L else 0L)
                setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1L)
                setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1L)
                // 音频后端：关闭 OpenSL ES，走 AudioTrack
                setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0L)
                // 同步：允许丢帧
                setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1L)
                setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1L)
                setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0L)
                // 4 * 1024 * 1024 = 4,194,304 bytes.
                setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 4 * 1024 * 1024L)
                // 协议
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "user_agent", "AkiraIPTV/1.0 (Android)")
                setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48L)
                // ffmpeg takes extra request headers as one "headers" option of "Name: value\r\n" lines.
                if (headers.isNotEmpty()) {
                    setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "headers", headers.entries.joinToString("") { (k, v) -> "$k: $v\r\n" })
                }

                setDisplay(surfaceView.holder)
                setScreenOnWhilePlaying(true)
                // Playback starts here once prepareAsync completes, and onPrepared is sent after
                // start.
                setOnPreparedListener { mp ->
                    mp.start()
                    listener?.onPrepared()
                }
                setOnVideoSizeChangedListener { _, w, h, _, _ ->
                    listener?.onVideoSize(w, h)
                }
                setOnErrorListener { _, what, extra ->
                    listener?.onError("IJK 播放失败（what=$what, extra=$extra），可切换到 EXO / MPV")
                    // Returning true marks the error as handled by this listener.
                    true
                }
                setOnCompletionListener { listener?.onEnded() }
                // The data source is set after every listener, so callbacks from prepareAsync find
                // them in place.
                setDataSource(url)
                prepareAsync()
            }
        } catch (e: Throwable) {
            listener?.onError("IJK 内核不可用：${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * Each step is caught on its own, so a failing reset still lets release run. The field is
     * cleared either way, and a call with no player does nothing.
     */
    override fun release() {
        player?.let {
            runCatching { it.reset() }
            runCatching { it.release() }
        }
        player = null
    }

    override fun setAspectMode(mode: Int) {
        // IJK 无原生画面模式，不处理
    }

    override fun durationMs() = runCatching {
        val d = player?.duration ?: 0L
        // Non-positive values and anything over 6 h report 0: 7,200,000 ms passes, but 21,600,001
        // ms becomes 0.
        if (d in 1..MAX_SEEKABLE_MS) d else 0L
    }.getOrDefault(0L)

    override fun positionMs() = runCatching {
        (player?.currentPosition ?: 0L).coerceAtLeast(0)
    }.getOrDefault(0L)

    /** 仅当时长落在 (0, 6h]（点播）时可 seek。 */
    override fun canSeek() = runCatching {
        // Same range as durationMs, so canSeek is true exactly when durationMs is non-zero.
        val d = player?.duration ?: 0L
        d in 1..MAX_SEEKABLE_MS
    }.getOrDefault(false)

    override fun seekTo(positionMs: Long): Boolean {
        // A negative target is clamped to 0. True means the seek was issued, not that it finished.
        if (player == null || !canSeek()) return false
        return runCatching { player?.seekTo(positionMs.coerceAtLeast(0)); true }.getOrElse { false }
    }

    private companion object {
        /**
         * 6 * 60 * 60 * 1000 = 21,600,000 ms.
         */
        const val MAX_SEEKABLE_MS = 6 * 60 * 60 * 1000L // 6h 可拖动上限
    }
}
