/*
 * Keeps an in-memory EPG index that maps normalized channel keys to program lists sorted by start
 * time. replace swaps the whole index and clear empties it. Lookups normalize a channel's tvgId
 * and then its name with the same normalize used to build the index, so both sides must agree on
 * it. now, upcoming and from all filter the one list that lookup returns and rely on its ascending
 * start order.
 */
package com.cyvidex.iptv.data

import com.cyvidex.iptv.model.Channel

/**
 * EPG 内存索引（单例）。
 *
 * 把节目表按频道归一化名字聚合，
 * 查询时按 channel.tvgId / channel.name 反查当前/即将播出节目。
 */
object EpgStore {

    @Volatile
    private var index: Map<String, List<EpgProgram>> = HashMap()

    @Volatile
    var loadedAt: Long = 0L
        private set

    @Volatile
    var channelCount: Int = 0
        private set

    /** 替换整份索引。 */
    fun replace(map: Map<String, List<EpgProgram>>, at: Long) {
        // 归一化 key 合并：同一个名字的多个别名合并成一份节目表，按 start 升序去重。
        val merged = HashMap<String, MutableList<EpgProgram>>(map.size)
        // Distinct raw keys that normalize the same, such as "CCTV-1 高清" and "cctv1", are merged
        // into one list here.
        for ((rawKey, list) in map) {
            val key = normalize(rawKey)
            if (key.isEmpty() || list.isEmpty()) continue
            merged.getOrPut(key) { ArrayList(list.size) }.addAll(list)
        }
        for ((key, list) in merged) {
            val sorted = list.sortedBy { it.start }
            // 去重：同一起始时间只保留一条
            val deduped = ArrayList<EpgProgram>(sorted.size)
            val seen = HashSet<Long>(sorted.size)
            for (p in sorted) {
                // sortedBy is stable, so among programs sharing a start time the one earliest in
                // the input is kept.
                if (seen.add(p.start)) deduped.add(p)
            }
            merged[key] = deduped
        }
        index = merged
        loadedAt = at
        // Counts the raw input keys, before aliases are merged.
        channelCount = map.size
    }

    /** 清空。 */
    fun clear() {
        index = HashMap()
        loadedAt = 0L
        channelCount = 0
    }

    /** 是否已加载。 */
    val isLoaded: Boolean get() = index.isNotEmpty()

    /**
     * 查询频道的节目表。
     * 优先按 [Channel.tvgId] 反查，其次按频道名归一化反查。
     */
    fun lookup(channel: Channel): List<EpgProgram> {
        if (index.isEmpty()) return emptyList()
        val candidates = ArrayList<String>(4)
        channel.tvgId?.let { candidates.add(normalize(it)) }
        candidates.add(normalize(channel.name))
        for (key in candidates) {
            if (key.isEmpty()) continue
            // The first candidate with an entry wins, so a tvgId match hides any name match.
            index[key]?.let { return it }
        }
        // 按频道名处理 cctv 前后缀后再兜底查一次
        val loose = normalize(channel.name).replace(Regex("^cctv|cctv$"), "")
        if (loose.isNotEmpty()) {
            index[loose]?.let { return it }
        }
        return emptyList()
    }

    /** 查询当前正在播出的节目（如果有）。 */
    fun now(channel: Channel, at: Long = System.currentTimeMillis()): EpgProgram? =
        lookup(channel).firstOrNull { it.isLive(at) }

    /** 查询即将播出的节目表（从当前时间之后取 N 条）。 */
    fun upcoming(
        channel: Channel,
        at: Long = System.currentTimeMillis(),
        limit: Int = 24
    ): List<EpgProgram> = lookup(channel)
        .filter { it.stop > at }
        .take(limit)

    /** 查询从 N 小时前起尚未结束的节目表（含当前及之后）。 */
    fun from(
        channel: Channel,
        at: Long = System.currentTimeMillis(),
        backHours: Int = 3
    ): List<EpgProgram> {
        // Int times Long gives a Long, so backHours 3 moves begin back by 10,800,000 ms.
        val begin = at - backHours * 3600_000L
        return lookup(channel).filter { it.stop > begin }
    }

    /**
     * 把频道名/tvg-id 归一化用于查表。
     *
     * 小写、去空白、去标点，再去掉常见质量后缀（"高清"/"4k"/"hd" 等）。
     */
    fun normalize(raw: String): String {
        var s = raw.lowercase()
        s = s.replace(WHITESPACE, "")
        s = s.replace(PUNCT, "")
        // 去常见质量后缀
        for (suffix in SUFFIXES) {
            // The length check keeps a name made only of a suffix, so "hd" stays "hd", and the
            // while loop strips repeats as in "cctv1hdhd". Each suffix is tried once in list
            // order, so "cctv1高清hd" ends as "cctv1高清": "高清" is checked before "hd" is removed.
            while (s.length > suffix.length && s.endsWith(suffix)) {
                s = s.substring(0, s.length - suffix.length)
            }
        }
        return s
    }

    /** 所有可用频道索引的 key（归一化后）。 */
    fun allKeys(): List<String> = index.keys.toList()

    /** 按 key（归一化后名字）取节目表。 */
    fun byKey(key: String): List<EpgProgram> = index[key] ?: emptyList()

    private val WHITESPACE = Regex("[\\s　]+")
    private val PUNCT = Regex("[·\\-_/\\\\（）()\\[\\]【】、,，.。:：'\"|]+")
    private val SUFFIXES = listOf(
        "超高清", "高清", "标清", "蓝光", "4k", "8k", "uhd", "fhd", "hd", "sd", "hq"
    )
}
