// Job 10: the reminder broadcast posts a notification whose tap opens MainActivity, which plays the channel.
package com.cyvidex.iptv.util

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.Process
import com.cyvidex.iptv.AppHost
import com.cyvidex.iptv.R
import com.cyvidex.iptv.ui.ChannelSession
import com.cyvidex.iptv.ui.MainActivity
import com.cyvidex.iptv.ui.PlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EpgReminderReceiverTest {
    private val app = AppHost.app
    /**
     * A getter, so every read reflects the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Stops the server that feedServer started.
     */
    @After fun stop() = AppHost.stopServer()

    /**
     * Sets the app's process importance, then sends the explicit reminder broadcast with the key.
     * Idling the main looper lets the receiver run before the caller checks notifications.
     */
    private fun remind(key: String, importance: Int) {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
            listOf(RunningAppProcessInfo(app.packageName, Process.myPid(), null).also { it.importance = importance }))
        app.sendBroadcast(Intent("com.cyvidex.iptv.EPG_REMIND").setPackage(app.packageName).putExtra("reservation_key", key))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun tapOpensChannel() {
        AppHost.feedServer()
        remind("${System.currentTimeMillis()}\u0001CCTV-13\u0001Evening News", RunningAppProcessInfo.IMPORTANCE_CACHED)
        val n = notifications.single()
        assertEquals(R.drawable.ic_notification, n.smallIcon.resId)
        // The content intent's saved intent is what a tap would send.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        // This allows up to 90 seconds for MainActivity to load channels from the fed server and
        // start PlayerActivity. generateSequence drains the started intents until none is left.
        assertTrue(AppHost.loopUntil(90_000) {
            generateSequence { shadowOf(main).nextStartedActivity }.any { it.component?.className == PlayerActivity::class.java.name }
        })
        // The channel playing is the one named in the reminder key.
        assertEquals("CCTV-13", ChannelSession.current()!!.name)
    }

    @Test fun nothingInForegroundOrForBadKey() {
        // Three cases post nothing: an app in the foreground, a non-numeric time, and a key
        // missing its third part.
        remind("1\u0001CCTV-1\u0001News", RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        remind("soon\u0001CCTV-1\u0001News", RunningAppProcessInfo.IMPORTANCE_CACHED)
        remind("1\u0001CCTV-1", RunningAppProcessInfo.IMPORTANCE_CACHED)
        assertEquals(0, notifications.size)
    }
}
