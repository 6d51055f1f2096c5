/*
 * Builds and reads a pairing link that carries the Sheets connection settings as URL-safe Base64
 * JSON in a "data" query parameter. parse reverses create's encoding and rebuilds a SheetsConfig
 * with autoSync switched on.
 */
package com.quarotia.admin

import android.net.Uri
import android.util.Base64
import org.json.JSONObject

object AdminPairing {
    private const val SCHEME = "dancejuiceadmin"
    private const val HOST = "pair"

    fun create(config: SheetsConfig): String {
        // Returns an empty string instead of a link when the URL or token is blank.
        if (config.webAppUrl.isBlank() || config.apiToken.isBlank()) return ""
        val encoded = JSONObject().apply {
            put("version", 1)
            put("webAppUrl", config.webAppUrl)
            put("apiToken", config.apiToken)
            put("adminEmail", config.adminEmail)
        }.toString().toByteArray(Charsets.UTF_8).let { bytes ->
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP)
        }
        // NO_PADDING is not set, so '=' padding can remain, and Uri.encode escapes it for the
        // query.
        return "$SCHEME://$HOST?data=${Uri.encode(encoded)}"
    }

    /**
     * runCatching turns bad Base64 or JSON into null, and the early returns also give null.
     */
    fun parse(uri: Uri?): SheetsConfig? = runCatching {
        if (uri == null || uri.scheme != SCHEME || uri.host != HOST) return null
        val data = uri.getQueryParameter("data").orEmpty()
        if (data.isBlank()) return null
        val json = JSONObject(String(Base64.decode(data, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8))
        val webAppUrl = json.optString("webAppUrl").trim()
        val apiToken = json.optString("apiToken").trim()
        // Only https URLs with a nonblank token are accepted, and the stored version number is
        // never read.
        if (!webAppUrl.startsWith("https://") || apiToken.isBlank()) return null
        SheetsConfig(
            webAppUrl = webAppUrl,
            apiToken = apiToken,
            adminEmail = json.optString("adminEmail").trim(),
            autoSync = true,
            lastSyncMessage = "Paired — waiting for first sync"
        )
    }.getOrNull()
}
