/*
 * Wraps PlayerActivity.stopCast as a no-argument function object for callbacks.
 */
package com.cyvidex.iptv.ui

internal class StopCastAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.stopCast()
    }
}
