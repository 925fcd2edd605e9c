/*
 * Contract that each playback engine implements so callers can switch engines: play and release
 * drive playback, and results arrive later through the assigned Listener. Query, seek and stats
 * methods default to 0, false or empty values, so an engine overrides only what it supports.
 */
package com.cyvidex.iptv.player

/**
 * 播放内核抽象（多内核引擎切换的核心）。
 */
interface IptvPlayer {

    /** 播放监听。 */
    interface Listener {
        fun onPrepared()
        /** 视频尺寸已知。 */
        fun onVideoSize(width: Int, height: Int)
        fun onError(message: String)
        /** 播放结束（点播播完）。 */
        fun onEnded()
    }

    /**
     * IjkEngine reads this when each callback fires, so it can be replaced during playback.
     */
    var listener: Listener?

    /** 后端标签（当前内核名）。 */
    val tag: String

    fun play(url: String, headers: Map<String, String>)
    fun release()

    /** 设置画面模式 [ASPECT_FIT] / [ASPECT_CROP]。 */
    fun setAspectMode(mode: Int)
    /** 是否原生支持画面模式（false 时由调用方自行处理）。 */
    fun supportsAspect(): Boolean = true

    /** 当前播放进度（毫秒），取不到返回 0。 */
    fun positionMs(): Long = 0L

    /** 当前媒体总时长（毫秒），取不到返回 0。 */
    fun durationMs(): Long = 0L

    /**
     * 安全 seek。
     *
     * @return true 表示已下发 seek，false 表示当前流无法 seek
     */
    fun seekTo(positionMs: Long): Boolean = false

    /** 是否可安全 seek；默认不可。 */
    fun canSeek(): Boolean = false

    /** 当前播放流的视频统计（分辨率/码率/缓冲/进度/丢帧等）；默认全为空值。 */
    fun stats(): VideoStats = VideoStats()

    companion object {
        // Values passed to setAspectMode.
        const val ASPECT_FIT = 0
        const val ASPECT_CROP = 1
    }
}
