/*
 * Turns a repeating alarm on or off that fires BackgroundSyncReceiver, which runs a sync through
 * AppController without showing a result message.
 */
package com.quarotia.admin

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

object BackgroundSyncScheduler {
    fun configure(context: Context, enabled: Boolean) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 0 and the same component intent give the same PendingIntent on each call,
        // so a later disable call cancels exactly the alarm set here.
        val pending = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, BackgroundSyncReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // cancel returns Unit, so returning its result just stops before the alarm is scheduled.
        if (!enabled) return alarmManager.cancel(pending)
        // The first run comes one interval after the call, not at once, and inexact timing lets
        // the system batch it with other wakeups.
        alarmManager.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            pending
        )
    }
}

/** Runs the repeating background sync through AppController, as the app itself syncs. */
class BackgroundSyncReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AppController(context).syncNow(showResultMessage = false)
    }
}
