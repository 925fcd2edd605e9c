/*
 * Runnable that refreshes a TextView with the channel's info text and then reposts itself.
 */
package com.cyvidex.iptv.ui

import android.widget.TextView
import com.cyvidex.iptv.model.Channel

class InfoTicker(
    private val content: TextView,
    private val activity: PlayerActivity,
    private val channel: Channel,
) : Runnable {
    /**
     * Repeats every 700 ms until it is removed from activity.handler.
     */
    override fun run() { content.text = activity.infoText(channel); activity.handler.postDelayed(this, 700) }
}
