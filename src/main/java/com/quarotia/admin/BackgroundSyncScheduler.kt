package com.quarotia.admin

import android.content.Context

object BackgroundSyncScheduler {
    /**
     * BootReceiver passes enabled true only when auto-sync is on and both URL and token are set.
     */
    fun configure(context: Context, enabled: Boolean) {
    }
}
