/*
 * Describes one app release: version, APK location, checksum, notes and whether it is mandatory.
 */
package com.quarotia.admin

internal data class QuaroTiaRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val notes: String,
    val mandatory: Boolean,
)
