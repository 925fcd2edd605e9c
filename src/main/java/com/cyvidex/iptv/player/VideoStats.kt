package com.cyvidex.iptv.player

/**
 * 当前播放流的视频统计。
 *
 * 取不到的字段填 0 / null。
 */
data class VideoStats(
    /** 视频宽高（像素）。 */
    val width: Int = 0,
    val height: Int = 0,

    /** 估算帧率（fps），取不到 0f。 */
    val frameRate: Float = 0f,

    /** 视频码率（bps），取不到 0。 */
    val bitrate: Int = 0,

    /** 编解码器字符串，如 "h264" / "hevc"；取不到 null。 */
    val codecs: String? = null,

    /** MIME 类型（如 video/avc），取不到 null。 */
    val mimeType: String? = null,

    /** 当前缓冲毫秒数。 */
    val bufferedMs: Long = 0L,

    /** 当前播放位置（ms）及总长（ms）。 */
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,

    /** 累计丢帧数。 */
    val droppedFrames: Int = 0,
)
