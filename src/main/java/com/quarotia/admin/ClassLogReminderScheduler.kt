/*
 * Schedules one alarm per course lesson, 30 minutes after that lesson ends, to remind about
 * writing a class log. schedule first clears old alarms through cancel, and both build their
 * PendingIntents with the same helper so the two can match. ClassLogReminderReceiver receives each
 * alarm and shows the notification.
 */
package com.quarotia.admin

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.ZoneId

object ClassLogReminderScheduler {
    fun schedule(context: Context, course: Course) {
        // Clears lesson slots 1 to 60 whatever totalClasses now is, so alarms from a larger
        // earlier count are removed too; an inactive course ends with no alarms.
        cancel(context, course.id, 60)
        if (!course.active) return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val now = System.currentTimeMillis()

        // Runs at least once, for example totalClasses 8 gives lessons 1 to 8 and 0 gives lesson 1
        // only.
        repeat(course.totalClasses.coerceAtLeast(1)) { index ->
            val lessonNumber = index + 1
            // Lessons with no computable end time get no alarm.
            val end = courseOccurrenceEnd(course, index) ?: return@repeat
            // The end time is read in the device's current time zone.
            val trigger = end
                .plusMinutes(30)
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
            // Triggers already in the past are skipped, so a reschedule only sets upcoming
            // reminders.
            if (trigger > now) {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    trigger,
                    pendingIntent(context, course.id, course.name, lessonNumber)
                )
            }
        }
    }

    /**
     * Without a count, only lesson slots 1 to 20 are cleared.
     */
    fun cancel(context: Context, courseId: String, totalClasses: Int = 20) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        repeat(totalClasses.coerceAtLeast(1)) { index ->
            alarmManager.cancel(pendingIntent(context, courseId, "", index + 1))
        }
    }

    private fun pendingIntent(
        context: Context,
        courseId: String,
        courseName: String,
        lessonNumber: Int
    ): PendingIntent {
        val intent = Intent(context, ClassLogReminderReceiver::class.java)
            .putExtra("course_id", courseId)
            .putExtra("course_name", courseName)
            .putExtra("lesson", lessonNumber)
        return PendingIntent.getBroadcast(
            context,
            (courseId + lessonNumber).hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
