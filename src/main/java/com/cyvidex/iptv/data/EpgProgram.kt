/*
 * Describes one guide entry over the half-open span [start, stop), reporting live state and
 * clamped progress for a given time.
 */
package com.cyvidex.iptv.data

/** 内置播放器节目单条目 */
data class EpgProgram(
    val channel: String,
    val start: Long,
    val stop: Long,
    val title: String
) {
    /** 某一时刻是否正在播出 */
    fun isLive(at: Long): Boolean = at >= start && at < stop
    /** 0...1:(at-start)/(stop-start),越界夹紧 */
    fun progress(at: Long): Float {
        val total = stop - start
        // A zero or reversed span returns 0 rather than dividing by zero.
        if (total <= 0) return 0f
        return ((at - start).toFloat() / total).coerceIn(0f, 1f)
    }
}
