/*
 * Restarts the app from scratch: relaunches the launcher activity in a fresh task, closes every
 * activity of the current one, and kills this process so all in-memory state is rebuilt.
 */
package com.cyvidex.iptv.util

import android.app.Activity
import android.content.Intent
import android.os.Process

object AppRestart {

    fun restart(activity: Activity) {
        val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.startActivity(intent)
        }
        activity.finishAffinity()
        Process.killProcess(Process.myPid())
    }
}
