/*
 * Turns M3U playlist text into Channel objects in one pass, carrying state across lines. An
 * #EXTINF line stores pending attributes, the #EXTVLCOPT lines that follow collect per-channel
 * headers, and the next non-comment line becomes the URL that completes the channel. Lines with no
 * pending #EXTINF are dropped, and the result is deduplicated before it is returned.
 */
package com.cyvidex.iptv.data

import com.cyvidex.iptv.model.Channel

/**
 * 兼容常见 M3U / M3U8 / EXTVLCOPT 的轻量解析器。
 */
object M3uParser {

    fun parse(text: String): List<Channel> {
        val out = ArrayList<Channel>(512)
        var pending: ExtInf? = null
        // Replaced at every #EXTINF, so only options written between an #EXTINF and its URL line
        // reach that channel.
        var headers = LinkedHashMap<String, String>()
        // Never reset, so an #EXTGRP group carries over to every later entry that lacks its own
        // group-title.
        var pendingGroup = ""

        text.lineSequence().forEach { raw ->
            val line = raw.trim().removePrefix("\uFEFF")
            if (line.isEmpty()) return@forEach

            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    pending = parseExtInf(line)
                    headers = LinkedHashMap()
                }
                line.startsWith("#EXTVLCOPT", ignoreCase = true) -> {
                    val payload = line.substringAfter(':', "")
                    val idx = payload.indexOf('=')
                    // idx > 0 skips options with no '=' or with an empty name.
                    if (idx > 0) {
                        headers[payload.substring(0, idx).trim()] = payload.substring(idx + 1).trim()
                    }
                }
                line.startsWith("#EXTGRP", ignoreCase = true) -> {
                    pendingGroup = line.substringAfter(':').trim()
                }
                line.startsWith("#") -> Unit
                pending != null -> {
                    val info = pending!!
                    val group = info.group.ifBlank { pendingGroup }.ifBlank { "未分组" }
                    val name = info.title.ifBlank { info.tvgName }.ifBlank { "未命名频道" }
                    val logo = info.logo.takeIf { it.isNotBlank() }
                    val tvgId = info.tvgId.takeIf { it.isNotBlank() }
                    out += Channel(
                        name = name,
                        url = line,
                        group = group,
                        logo = logo,
                        tvgId = tvgId,
                        headers = headers.toMap(HashMap())
                    )
                    pending = null
                }
            }
        }

        return dedupe(out)
    }

    private data class ExtInf(
        val title: String,
        val group: String,
        val logo: String,
        val tvgName: String,
        val tvgId: String
    )

    private fun parseExtInf(line: String): ExtInf {
        val payload = line.substringAfter(':', "")
        var inQuote = false
        var split = -1
        for (i in payload.indices) {
            val c = payload[i]
            // Commas inside quoted values are skipped. For -1 tvg-id="a,b" group-title="News",CCTV
            // 1 the split falls on the comma before "CCTV 1", which becomes the title.
            if (c == '"') inQuote = !inQuote
            else if (c == ',' && !inQuote) {
                split = i
                break
            }
        }
        val attrs = if (split >= 0) payload.substring(0, split) else payload
        val title = if (split >= 0) payload.substring(split + 1).trim() else ""
        val map = HashMap<String, String>()
        ATTR_QUOTED.findAll(attrs).forEach { m ->
            map[m.groupValues[1].lowercase()] = m.groupValues[2]
        }
        /**
         * Unquoted values only fill keys that no quoted attribute set. Keys are lowercased, so
         * "Group-Title" matches as well.
         */
        ATTR_BARE.findAll(attrs).forEach { m ->
            val k = m.groupValues[1].lowercase()
            if (k !in map) map[k] = m.groupValues[2]
        }
        return ExtInf(
            title = title,
            group = map["group-title"].orEmpty(),
            logo = map["tvg-logo"].orEmpty(),
            tvgName = map["tvg-name"].orEmpty(),
            tvgId = map["tvg-id"].orEmpty()
        )
    }

    private val ATTR_QUOTED = Regex("""([A-Za-z0-9_\-]+)="([^"]*)"""")
    private val ATTR_BARE = Regex("""([A-Za-z0-9_\-]+)=([^\s,"]+)""")

    private fun dedupe(input: List<Channel>): List<Channel> {
        val seen = HashSet<String>(input.size)
        val out = ArrayList<Channel>(input.size)
        input.forEach { ch ->
            if (ch.url.isNotBlank() && seen.add(ch.key)) out += ch
        }
        return out
    }
}
