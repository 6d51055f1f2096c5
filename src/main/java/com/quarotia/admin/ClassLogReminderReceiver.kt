/*
 * Handles a fired class-log reminder alarm by reading the course and lesson extras and showing a
 * notification.
 */
package com.quarotia.admin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ClassLogReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val courseId = intent.getStringExtra("course_id").orEmpty()
        // A missing or blank course name falls back to a fixed display name.
        val courseName = intent.getStringExtra("course_name").orEmpty().ifBlank { "Dance Juice" }
        // A missing lesson extra becomes lesson 1.
        val lessonNumber = intent.getIntExtra("lesson", 1)
        QuaroTiaNotifications.showClassLogReminder(context, courseName, courseId, lessonNumber)
    }
}
