/*
 * Function object that holds one device and starts casting to it each time it is invoked.
 */
package com.cyvidex.iptv.ui

import com.cyvidex.iptv.cast.CastManager

internal class StartCastAction(
    private val activity: PlayerActivity,
    private val device: CastManager.Device,
) : () -> Unit {
    override fun invoke() {
        activity.startCast(device)
    }
}
