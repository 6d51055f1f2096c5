/*
 * Posts two kinds of alerts, class-log reminders and new-signup notices, and both open
 * MainActivity when tapped. Each public show method builds its tap Intent and PendingIntent, then
 * hands them to the private notify. notify re-registers both channels, returns early if Android
 * 13+ notification permission is missing, and then posts. Only the reminder carries extras, which
 * are the course id and lesson number.
 */
package com.quarotia.admin

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

internal object QuaroTiaNotifications {
    const val CHANNEL_CLASS_LOGS = "dance_juice_class_logs"
    const val CHANNEL_SIGNUPS = "dance_juice_signups"

    /**
     * Creating a channel whose ID already exists does not duplicate it, so notify can call this
     * before every post.
     */
    fun createChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        NotificationChannel(
            CHANNEL_CLASS_LOGS,
            "Class log reminders",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Reminders to record what was covered after each class"
            manager.createNotificationChannel(this)
        }
        NotificationChannel(
            CHANNEL_SIGNUPS,
            "New student signups",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Notifications when a new registration appears during sync"
            manager.createNotificationChannel(this)
        }
    }

    fun showClassLogReminder(context: Context, courseName: String, courseId: String, lesson: Int) {
        val tap = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP brings back an existing MainActivity instance and drops any activities
            // above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_class_log_course_id", courseId)
            putExtra("open_class_log_lesson", lesson)
        }
        val pending = PendingIntent.getActivity(
            context,
            (courseId + lesson).hashCode(),
            tap,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The id is fixed per course and lesson. A repeated reminder for the same class replaces
        // the shown one instead of stacking.
        val id = "class-log-$courseId-$lesson".hashCode()
        notify(
            context = context,
            channel = CHANNEL_CLASS_LOGS,
            id = id,
            title = "What did you cover in class?",
            text = "$courseName · Class $lesson. Tap to save the class log.",
            pendingIntent = pending,
        )
    }

    fun showNewSignup(context: Context, studentName: String, courseName: String) {
        val tap = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pending = PendingIntent.getActivity(
            context,
            (studentName + courseName).hashCode(),
            tap,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The timestamp makes each id distinct, so every signup, even a repeat, shows as its own
        // notification.
        val id = "signup-$studentName-$courseName-${System.currentTimeMillis()}".hashCode()
        notify(
            context = context,
            channel = CHANNEL_SIGNUPS,
            id = id,
            title = "New Dance Juice signup",
            text = "$studentName signed up for $courseName",
            pendingIntent = pending,
        )
    }

    private fun notify(
        context: Context,
        channel: String,
        id: Int,
        title: String,
        text: String,
        pendingIntent: PendingIntent,
    ) {
        // On API 26+ a notification posted to a channel that doesn't exist is not displayed, so
        // the channels are ensured first.
        createChannels(context)
        // On Android 13+ posting silently does nothing without the runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The notification is dropped with no retry. It does not come back once permission is
            // later granted.
            return
        }
        val notification = Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // Posting with an id already on screen updates that notification in place.
        context.getSystemService(NotificationManager::class.java)!!.notify(id, notification)
    }
}
