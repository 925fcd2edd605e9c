/*
 * Suspending call that sends a channel to a cast device. If that fails, it clears the cast target
 * and resumes local playback.
 */
package com.cyvidex.iptv.ui

import com.cyvidex.iptv.cast.CastManager
import com.cyvidex.iptv.model.Channel
import com.cyvidex.iptv.util.NetInfo

/** 把该台推到投屏设备，失败则切回本机播放 */
internal suspend fun PlayerActivity.playChannelOnCast(d: CastManager.Device, c: Channel) {
    // Passes this phone's LAN IP along with the stream URL and channel name.
    if (CastManager.start(d, c.url, c.name, NetInfo.lanIp())) toast("已投屏：${c.name}")
    else {
        toast("推送到电视失败，已切回本机播放")
        // Plays index on this device after the cast state is reset.
        castDevice = null; syncCastButton(); playChannel(index)
    }
}
