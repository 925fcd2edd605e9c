/*
 * Persists the parsed channel list as one JSON file in the app's files directory and reads it back
 * as a Cached snapshot with its source and save time. save and clear swallow any failure, and load
 * answers null rather than throwing.
 */
package com.cyvidex.iptv.data

import android.content.Context
import com.cyvidex.iptv.model.Channel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object PlaylistStore {

    data class Cached(val channels: List<Channel>, val source: String, val savedAt: Long)

    private const val FILE_NAME = "playlist.json"

    private fun file(context: Context): File =
        File(context.applicationContext.filesDir, FILE_NAME)

    fun save(context: Context, channels: List<Channel>, source: String) {
        runCatching {
            val root = JSONObject().apply {
                put("version", 1)
                put("source", source)
                put("savedAt", System.currentTimeMillis())
                put("channels", JSONArray().apply { channels.forEach { put(it.toJson()) } })
            }
            file(context).writeText(root.toString())
        }
    }

    fun load(context: Context): Cached? {
        val f = file(context)
        // Null also results from a missing channels array, from having no object entries, or from
        // any parse exception caught below.
        if (!f.exists() || f.length() == 0L) return null
        return runCatching {
            val root = JSONObject(f.readText())
            // This is an inline return, so it leaves load itself with null.
            val arr = root.optJSONArray("channels") ?: return null
            val list = ArrayList<Channel>(arr.length())
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { list.add(Channel.fromJson(it)) }
            }
            if (list.isEmpty()) null
            else Cached(list, root.optString("source"), root.optLong("savedAt"))
        }.getOrNull()
    }

    fun clear(context: Context) {
        runCatching { file(context).delete() }
    }
}
