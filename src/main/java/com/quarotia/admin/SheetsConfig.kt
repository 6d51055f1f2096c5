/*
 * Holds spreadsheet-sync settings and last-sync status, defaulting to timestamp zero and "Not
 * connected".
 */
package com.quarotia.admin

data class SheetsConfig(
    val webAppUrl: String = "",
    val apiToken: String = "",
    val adminEmail: String = "",
    val autoSync: Boolean = true,
    val notifyNewSignups: Boolean = true,
    val lastSyncAt: Long = 0L,
    val lastSyncMessage: String = "Not connected",
)
