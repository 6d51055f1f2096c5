package com.quarotia.admin

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BackgroundTest {
    @get:Rule val rule = createAppRule()

    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)!!).scheduledAlarms

    private fun alarmsFor(receiver: Class<*>) =
        alarms.filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    @Test
    fun configureSchedulesAndCancelsTheRepeatingSync() {
        BackgroundSyncScheduler.configure(context, true)
        assertEquals(listOf(AlarmManager.INTERVAL_FIFTEEN_MINUTES), alarmsFor(BackgroundSyncReceiver::class.java).map { it.interval })
        BackgroundSyncScheduler.configure(context, false)
        assertTrue(alarmsFor(BackgroundSyncReceiver::class.java).isEmpty())
    }

    @Test
    fun theSyncAlarmSyncsWithTheBridge() {
        val stub = TestCloud.sheet(sheetRegistration("Mia", "salsa"))
        seed(listOf(course("Salsa")), config = connection)
        BackgroundSyncScheduler.configure(context, true)
        alarmsFor(BackgroundSyncReceiver::class.java).single().operation!!.send()
        rule.waitFor { repository.loadRegistrations().any { it.name == "Mia" } }
        assertEquals(listOf("salsa"), stub.rows("courses").map { it.getString("id") })
    }

    @Test
    fun aReminderAlarmNotifiesAndItsTapOpensTheClassLog() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        seed(listOf(course("Salsa", startsInDays = 1)))
        launch().close()
        val reminder = alarmsFor(ClassLogReminderReceiver::class.java)
            .first { shadowOf(it.operation).savedIntent.getIntExtra("lesson", 0) == 2 }
        reminder.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)!!).allNotifications.single()
        launch(shadowOf(notification.contentIntent).savedIntent)
        rule.onNodeWithText("What did you cover?").assertExists()
        rule.onNode(hasText("Class number") and hasText("2")).assertExists()
    }

    @Test
    fun bootCompletedSchedulesRemindersAndSyncAgain() {
        seed(listOf(course("Salsa", startsInDays = 1)), config = connection)
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, alarmsFor(BackgroundSyncReceiver::class.java).size)
        assertEquals(6, alarmsFor(ClassLogReminderReceiver::class.java).size)
    }
}
