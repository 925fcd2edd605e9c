/*
 * Process-wide hand-off between the channel list and the player. MainActivity stores the filtered
 * list being zapped, the full playlist and the start position before opening PlayerActivity; the
 * player reads them back and updates channels and index as the user switches channels.
 */
package com.cyvidex.iptv.ui

import com.cyvidex.iptv.model.Channel

object ChannelSession {

    /** 当前换台所用的频道列表。 */
    var channels: List<Channel> = emptyList()

    /** 完整播放列表（分组、面板使用）。 */
    var allChannels: List<Channel> = emptyList()

    /** 正在播放的频道在 [channels] 中的位置。 */
    var index: Int = 0

    fun current(): Channel? = channels.getOrNull(index)

    /** The full playlist when known, otherwise the zapping list. */
    fun source(): List<Channel> = allChannels.ifEmpty { channels }
}
