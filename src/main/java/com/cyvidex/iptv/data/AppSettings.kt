/*
 * Wraps one private SharedPreferences file as typed properties: each getter returns the stored
 * value or a fixed default, and each setter writes through apply(), which updates the in-memory
 * copy at once and saves to disk in the background. The source, update-manifest and server commit
 * setters trim their input before storing. Favorites are kept as one string set that is copied
 * into a fresh mutable set on every read; toggleFavorite edits that copy and writes the whole set
 * back.
 */
package com.cyvidex.iptv.data

import android.content.Context
import android.content.SharedPreferences

/** 应用本地偏好 */
class AppSettings(context: Context) {

    /**
     * Uses the application context so holding an AppSettings does not keep an Activity alive;
     * every instance reads and writes the same "iptv_player" file, so changes made through one are
     * seen by the others.
     */
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("iptv_player", Context.MODE_PRIVATE)

    /**
     * A missing or blank stored value falls back to the local playlist URL on port 1905, so this
     * getter never returns an empty string; because the setter trims, saving only spaces also
     * brings back the default.
     */
    var sourceUrl: String
        get() = sp.getString(KEY_SOURCE, null).orEmpty().ifBlank { "http://127.0.0.1:1905/interface.m3u" }
        set(value) = sp.edit().putString(KEY_SOURCE, value.trim()).apply()

    /** 订阅地址附加的 relay 参数（0=不附加） */
    var relay: Int
        get() = sp.getInt(KEY_RELAY, 0)
        set(value) = sp.edit().putInt(KEY_RELAY, value).apply()

    /** 全局播放引擎选择（默认 EXO） */
    var engine: String
        get() = sp.getString(KEY_ENGINE, "EXO") ?: "EXO"
        set(value) = sp.edit().putString(KEY_ENGINE, value).apply()

    /** 硬件解码（默认开启） */
    var hardwareDecode: Boolean
        get() = sp.getBoolean(KEY_HW, true)
        set(value) = sp.edit().putBoolean(KEY_HW, value).apply()

    /** 主题：system / light / dark */
    var themeMode: String
        get() = sp.getString(KEY_THEME, "system") ?: "system"
        set(value) = sp.edit().putString(KEY_THEME, value).apply()

    /** 自动刷新（默认开启） */
    var autoRefresh: Boolean
        get() = sp.getBoolean(KEY_AUTO_REFRESH, true)
        set(value) = sp.edit().putBoolean(KEY_AUTO_REFRESH, value).apply()

    /** 应用更新清单地址 */
    var updateManifest: String
        get() = sp.getString(KEY_UPDATE, null).orEmpty()
            .ifBlank { "https://api.github.com/repos/example-user/iptv-player/releases/latest" }
        set(value) = sp.edit().putString(KEY_UPDATE, value.trim()).apply()

    /** 是否自定义了更新源 */
    val hasCustomUpdateManifest: Boolean
        get() = !sp.getString(KEY_UPDATE, null).isNullOrBlank()

    /** 内置订阅服务开关（默认开启） */
    var embeddedServer: Boolean
        get() = sp.getBoolean(KEY_EMBEDDED, true)
        set(value) = sp.edit().putBoolean(KEY_EMBEDDED, value).apply()

    /** 是否已完成首次配置 */
    var configured: Boolean
        get() = sp.getBoolean(KEY_CONFIGURED, false)
        set(value) = sp.edit().putBoolean(KEY_CONFIGURED, value).apply()

    /** 用户已暂停服务端同步 */
    var serverPaused: Boolean
        get() = sp.getBoolean(KEY_SERVER_PAUSED, false)
        set(value) = sp.edit().putBoolean(KEY_SERVER_PAUSED, value).apply()

    /** 上次播放频道 key（无记录返回空串） */
    var lastChannelKey: String
        get() = sp.getString(KEY_LAST_CHANNEL, "") ?: ""
        set(value) = sp.edit().putString(KEY_LAST_CHANNEL, value).apply()

    /** 上次已检查的版本号 */
    var lastCheckedVersion: String
        get() = sp.getString(KEY_CHECKED_VERSION, "") ?: ""
        set(value) = sp.edit().putString(KEY_CHECKED_VERSION, value).apply()

    /** 收藏的频道 key 集合 */
    fun favorites(): MutableSet<String> =
        (sp.getStringSet(KEY_FAVORITES, emptySet()) ?: emptySet()).toMutableSet()

    /**
     * Copies the whole stored set on each call, so checking many keys is cheaper with one
     * favorites() call.
     */
    fun isFavorite(key: String): Boolean = favorites().contains(key)

    /** 切换收藏，返回切换后的状态（true=已收藏） */
    fun toggleFavorite(key: String): Boolean {
        // favorites() hands back a copy, so the add or remove below only persists through the
        // putStringSet call.
        val set = favorites()
        // Example: a key already in the set is removed and false is returned; a key not in it is
        // added and true is returned.
        val now = if (set.contains(key)) { set.remove(key); false } else { set.add(key); true }
        sp.edit().putStringSet(KEY_FAVORITES, set).apply()
        return now
    }

    // ── 服务端对齐 ───────────────────

    /** 已作出同步决策的服务端 commit */
    var serverCommit: String
        get() = sp.getString(KEY_SERVER_COMMIT, "") ?: ""
        set(value) = sp.edit().putString(KEY_SERVER_COMMIT, value.trim()).apply()

    /** 服务端状态已对齐 */
    var serverSynced: Boolean
        get() = sp.getBoolean(KEY_SERVER_SYNCED, false)
        set(value) = sp.edit().putBoolean(KEY_SERVER_SYNCED, value).apply()

    /** 已选择「跳过」的 commit */
    var serverSkipCommit: String
        get() = sp.getString(KEY_SERVER_SKIP, "") ?: ""
        set(value) = sp.edit().putString(KEY_SERVER_SKIP, value.trim()).apply()

    /**
     * Storage key names; renaming one leaves values saved under the old name unread, so that
     * setting reads back its default.
     */
    private companion object {
        const val KEY_SOURCE = "source_url"
        const val KEY_RELAY = "relay_mode"
        const val KEY_ENGINE = "engine"
        const val KEY_HW = "hardware_decode"
        const val KEY_THEME = "theme_mode"
        const val KEY_AUTO_REFRESH = "auto_refresh"
        // Read by both updateManifest and hasCustomUpdateManifest; a blank stored value counts as
        // not customised and yields the built-in default address.
        const val KEY_UPDATE = "update_manifest"
        const val KEY_EMBEDDED = "embedded_server"
        const val KEY_CONFIGURED = "configured"
        const val KEY_SERVER_PAUSED = "server_paused"
        const val KEY_LAST_CHANNEL = "last_channel"
        const val KEY_CHECKED_VERSION = "checked_version"
        const val KEY_FAVORITES = "favorites"
        const val KEY_SERVER_COMMIT = "server_commit"
        const val KEY_SERVER_SYNCED = "server_synced"
        const val KEY_SERVER_SKIP = "server_skip_commit"
    }
}
