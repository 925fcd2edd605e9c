/*
 * Applies the saved theme mode as the app-wide night mode when the process starts, and exposes
 * apply so other code can switch it at runtime; any string other than "light" or "dark" follows
 * the system.
 */
package com.cyvidex.iptv

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import com.cyvidex.iptv.data.AppSettings

class IptvApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // 以上次保存的主题模式初始化
        apply(AppSettings(this).themeMode)
    }

    companion object {
        /** mode: system / light / dark */
        fun apply(mode: String) {
            AppCompatDelegate.setDefaultNightMode(
                when (mode) {
                    "light" -> AppCompatDelegate.MODE_NIGHT_NO
                    "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                    else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                }
            )
        }
    }
}
