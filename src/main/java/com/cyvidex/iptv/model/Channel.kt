/*
 * One playable channel as read from an M3U playlist: display name, stream URL, group, optional
 * logo and tvg-id, and the per-channel request headers collected from #EXTVLCOPT lines. key is the
 * stable identity used for deduplication, favorites, the last played channel and reminders.
 * toJson and fromJson round-trip every field for the on-disk playlist cache.
 */
package com.cyvidex.iptv.model

import org.json.JSONObject

data class Channel(
    val name: String,
    val url: String,
    val group: String,
    val logo: String?,
    val tvgId: String?,
    val headers: Map<String, String> = emptyMap(),
) {

    /** 频道唯一标识：名称 + 地址。 */
    val key: String
        get() = "$name|$url"

    fun toJson(): JSONObject = JSONObject().apply {
        put("name", name)
        put("url", url)
        put("group", group)
        // Null values are left out, so fromJson reads them back as null.
        logo?.let { put("logo", it) }
        tvgId?.let { put("tvgId", it) }
        if (headers.isNotEmpty()) {
            put("headers", JSONObject().apply { headers.forEach { (k, v) -> put(k, v) } })
        }
    }

    companion object {
        fun fromJson(o: JSONObject): Channel {
            val headers = LinkedHashMap<String, String>()
            o.optJSONObject("headers")?.let { h ->
                h.keys().forEach { k -> headers[k] = h.optString(k) }
            }
            return Channel(
                name = o.optString("name"),
                url = o.optString("url"),
                group = o.optString("group"),
                logo = o.optStringOrNull("logo"),
                tvgId = o.optStringOrNull("tvgId"),
                headers = headers,
            )
        }

        private fun JSONObject.optStringOrNull(name: String): String? =
            if (has(name) && !isNull(name)) optString(name) else null
    }
}
