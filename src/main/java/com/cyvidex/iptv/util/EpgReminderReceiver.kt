/*
 * Turns a reservation broadcast into a high-priority reminder notification. onReceive checks the
 * action and parses the reservation key into a ReminderInfo. It stops if the app's process is in
 * the foreground, otherwise creates the channel if needed. It then posts a notification whose tap
 * reopens MainActivity with the channel name as an extra.
 */
package com.cyvidex.iptv.util

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.cyvidex.iptv.R
import com.cyvidex.iptv.ui.MainActivity

/**
 * 预约提醒广播接收者：收到 EPG_REMIND 广播后弹出系统通知。
 */
class EpgReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.cyvidex.iptv.EPG_REMIND") return
        val reservationKey = intent.getStringExtra("reservation_key") ?: return

        // reservation_key 格式：开始时间 \u0001 频道 \u0001 节目名；结束时间按开始后 30 分钟计
        val parts = reservationKey.split('\u0001', limit = 3)
        val reminder: ReminderInfo = (
            if (parts.size == 3) {
                parts[0].toLongOrNull()?.let { start ->
                    ReminderInfo(parts[1], start, start + 30 * 60_000L, parts[2])
                }
            } else {
                null
            }
            ) ?: return

        // 防御：若 app 正在前台，不弹通知（避免打扰）
        if (isAppInForeground(context)) return

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureChannel(manager)

        // This value is both the notification id and the PendingIntent request code, so a repeat
        // of the same key replaces the earlier notification and its intent extras.
        val notificationId = reservationId(reservationKey)
        val contentIntent = Intent(context, MainActivity::class.java).apply {
            putExtra("reminder_channel", reminder.channel)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pending = PendingIntent.getActivity(
            context, notificationId, contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, "epg_reminder")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("预约提醒 · ${reminder.channel}")
            .setContentText("${reminder.programName} 即将开始")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("${reminder.programName} 即将开始，点击返回播放器观看"),
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Exceptions from notify are swallowed, so a failed post does not crash the receiver.
        runCatching {
            manager.notify(notificationId, notification)
        }
    }

    private fun ensureChannel(manager: NotificationManager) {
        // The channel is only created on the first call; after that it already exists and this
        // returns early.
        if (manager.getNotificationChannel("epg_reminder") != null) return
        val channel = NotificationChannel(
            "epg_reminder",
            "节目预约提醒",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "EPG 预约节目开播前提醒"
        }
        manager.createNotificationChannel(channel)
    }

    private fun isAppInForeground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as background, so the notification is still shown.
        val processes = am.runningAppProcesses ?: return false
        return processes.any {
            // Lower importance values mean more visible processes, so only foreground-or-higher
            // counts.
            it.pid == android.os.Process.myPid() &&
                it.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }
}
