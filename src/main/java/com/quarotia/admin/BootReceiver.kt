/*
 * On boot, restores alarms that the system clears: reminder alarms for every stored course, then
 * the sync alarm from saved sheet settings.
 */
package com.quarotia.admin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val appContext = context.applicationContext
        val repository = AppRepository(appContext)
        repository.loadCourses().forEach { course -> ClassLogReminderScheduler.schedule(context, course) }
        val config = repository.loadSheetsConfig()
        // Sync is enabled only when auto-sync is on and both the web app URL and API token are
        // non-blank.
        BackgroundSyncScheduler.configure(context, config.autoSync && config.webAppUrl.isNotBlank() && config.apiToken.isNotBlank())
    }
}
