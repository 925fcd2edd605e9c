/*
 * A programme reminder decoded from a reservation key: channel name, start and stop times in epoch
 * milliseconds, and the programme title. reservationId maps the key to a stable, non-negative
 * notification id so the same reservation always reuses one notification and PendingIntent.
 */
package com.cyvidex.iptv.util

data class ReminderInfo(
    val channel: String,
    val start: Long,
    val stop: Long,
    val programName: String,
)

/** 由预约 key 得到稳定的非负通知 id。 */
fun reservationId(key: String): Int = key.hashCode() and Int.MAX_VALUE
