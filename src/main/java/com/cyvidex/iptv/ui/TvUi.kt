package com.cyvidex.iptv.ui

import android.content.Context
import android.content.res.Configuration

import androidx.recyclerview.widget.RecyclerView

/**
 * Android-TV UI tuning: a TV-only font scale applied through a wrapped
 * context, and initial focus placement for lists.
 */
object TvUi {

    /** Font/UI scale applied on TV. */
    private const val TV_FONT_SCALE = 1.4f

    /** True only when the device is a TV. */
    fun isTv(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION

    /**
     * Wrap a context so that, on TV, resources resolve against a scaled
     * configuration (bigger text / UI). On a phone returns [base] unchanged.
     */
    fun wrap(base: Context): Context {
        if (!isTv(base)) return base
        val cfg = Configuration(base.resources.configuration)
        // Don't compound the scale if something already applied it.
        if (cfg.fontScale >= TV_FONT_SCALE - 0.01f) return base
        @Suppress("DEPRECATION")
        run { cfg.fontScale = TV_FONT_SCALE }
        return base.createConfigurationContext(cfg)
    }

    /**
     * Give the first row of a list initial focus once it has laid out, unless
     * the list already holds focus.
     */
    fun focusFirstRow(list: RecyclerView?) {
        val l = list ?: return
        l.postDelayed({
            if (!l.isAttachedToWindow || l.hasFocus()) return@postDelayed
            val first = l.getChildAt(0)
            when {
                first != null -> if (!first.isFocused) first.requestFocus()
                else -> l.requestFocus()   // no rows laid out: focus the list itself
            }
        }, 120L)
    }
}
