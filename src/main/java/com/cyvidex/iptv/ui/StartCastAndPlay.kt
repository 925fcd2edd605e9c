/*
 * Suspending cast start whose success toast names the target device. If the cast fails, it falls
 * back to local playback.
 */
package com.cyvidex.iptv.ui

import com.cyvidex.iptv.cast.CastManager
import com.cyvidex.iptv.model.Channel
import com.cyvidex.iptv.util.NetInfo

/** 把当前频道送到该设备，失败则改本机播放 */
internal suspend fun PlayerActivity.startCastAndPlay(d: CastManager.Device, c: Channel) {
    if (CastManager.start(d, c.url, c.name, NetInfo.lanIp())) toast("已投屏到「${d.name}」")
    else {
        toast("电视没接受推流，已切回本机播放")
        // castDevice is cleared before syncCastButton and playChannel run, so neither sees a cast
        // target.
        castDevice = null; syncCastButton(); playChannel(index)
    }
}
