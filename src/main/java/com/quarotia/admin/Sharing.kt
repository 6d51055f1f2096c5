/*
 * Builds public signup links for courses and signup groups, shortens them, and shows them as QR
 * codes in Compose dialogs with open and share buttons. A dialog calls rememberCleanSignupLink,
 * which first looks for a built-in short link or one cached in private SharedPreferences. Only
 * when neither exists does it run resolveCleanSignupUrl on the IO dispatcher, which asks the
 * signup backend and then the TinyURL create API, caching any accepted result under the long URL.
 * Only links passing isCleanShortUrl are shown, encoded or cached, so signup QR codes always carry
 * the short link. The admin pairing dialog skips shortening and encodes its link directly.
 */
package com.quarotia.admin

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Short links that already exist for known courses.
private val EXISTING_COURSE_SHORT_URLS = mapOf(
    "9450e025-8230-4b55-b3e7-b6381e5d1f3e" to "https://tinyurl.com/23ftl5jf",
    "89a95f40-be1d-4ad3-8513-8a4df40c192a" to "https://tinyurl.com/26lggovp",
)

/**
 * Base endpoint to which both signup URL builders append exactly one query parameter.
 */
private val DANCE_JUICE_SIGNUP_URL = System.getProperty("quarotia.signupUrl", "https://signup-api.example/functions/v1/signup-public")

/** The link shortener's create address; the setting quarotia.shortenerUrl points runs elsewhere. */
private val SHORTENER_CREATE_URL = System.getProperty("quarotia.shortenerUrl", "https://tinyurl.com/api-create.php")

/**
 * SharedPreferences file shared by the resolver and the composable; keys are full long signup URLs
 * and values are accepted short links.
 */
private const val SHORT_LINK_PREFS = "dance_juice_short_signup_links_v1"

/**
 * The id is URL-encoded as UTF-8, so characters such as spaces or ampersands cannot break the
 * query; seededShortUrl later reads this courseId parameter back.
 */
fun signupUrl(baseUrl: String, courseId: String): String {
    return DANCE_JUICE_SIGNUP_URL + "?courseId=" + URLEncoder.encode(courseId, StandardCharsets.UTF_8.toString())
}

fun openBrowser(context: Context, url: String) {
    // A blank URL returns without starting anything.
    if (url.isBlank()) return
    // runCatching swallows failures such as no app being able to handle the URI, so a tap does
    // nothing instead of crashing.
    runCatching {
        // NEW_TASK is required when the context passed in is not an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * The title is used both as the subject extra and as the chooser's title.
 */
fun shareText(context: Context, title: String, text: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, title)
        putExtra(Intent.EXTRA_TEXT, text)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // The chooser is the intent actually started, so it needs NEW_TASK as well.
    context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Returns null for blank input or any encoding failure; the dialogs treat null as their error or
 * "not connected" state.
 */
private fun qrBitmap(value: String): Bitmap? {
    if (value.isBlank()) return null
    return runCatching {
        // Fixed 640 px square output; QRCodeWriter scales the modules to fill this size.
        val size = 640
        val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size)
        // RGB_565 is enough for pure black and white, and the nested loop makes 640 × 640 =
        // 409,600 setPixel calls.
        Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565).also { bitmap ->
            for (x in 0 until size) {
                for (y in 0 until size) {
                    // A true cell in the matrix is a dark module.
                    bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
        }
    }.getOrNull()
}

/**
 * Accepts only https links on the tinyurl.com host (any case) with a non-empty path; a bare host
 * whose path is "/" has length 1 and fails, and a blank or malformed string makes URL throw, which
 * gives false.
 */
private fun isCleanShortUrl(value: String): Boolean = runCatching {
    val url = URL(value)
    url.protocol == "https" &&
        url.host.equals("tinyurl.com", ignoreCase = true) &&
        url.path.length > 1
}.getOrDefault(false)

/**
 * The fixed groupId check runs before the courseId map; a URL with neither match, or with the
 * parameter absent, yields "".
 */
private fun seededShortUrl(longUrl: String): String {
    val uri = Uri.parse(longUrl)
    if (uri.getQueryParameter("groupId") == "72d9591a-2ebf-4d16-aa7d-56409292b855") {
        return "https://tinyurl.com/2xwluhcr"
    }
    return EXISTING_COURSE_SHORT_URLS[uri.getQueryParameter("courseId")].orEmpty()
}

/**
 * Blocking GET that returns the status and the body, reading the error stream for non-2xx codes
 * and an empty body when no stream exists. Timeouts and I/O errors propagate to the callers'
 * runCatching, and the connection is always disconnected.
 */
private fun fetchText(url: String): Pair<Int, String> {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.apply {
        requestMethod = "GET"
        // Connecting and reading may each wait up to 12 seconds.
        connectTimeout = 12000
        readTimeout = 12000
        setRequestProperty("Accept", "application/json, text/plain")
        setRequestProperty("User-Agent", "QuaroTiaAdmin/${BuildConfig.VERSION_NAME}")
    }
    return try {
        val status = connection.responseCode
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        status to (stream?.bufferedReader()?.use { it.readText() }.orEmpty())
    } finally {
        connection.disconnect()
    }
}

/**
 * Resolution order is built-in link, cache, backend, then TinyURL. Returns "" for a blank input or
 * when every source fails; network errors never escape because both fetches are wrapped in
 * runCatching.
 */
private suspend fun resolveCleanSignupUrl(context: Context, longUrl: String): String = withContext(Dispatchers.IO) {
    if (longUrl.isBlank()) return@withContext ""
    val prefs = context.getSharedPreferences(SHORT_LINK_PREFS, Context.MODE_PRIVATE)
    val seeded = seededShortUrl(longUrl)
    if (isCleanShortUrl(seeded)) {
        // A valid built-in link overrides whatever was cached for this long URL.
        prefs.edit().putString(longUrl, seeded).apply()
        return@withContext seeded
    }
    // Cached values are checked again, so a stored value that no longer passes is ignored and
    // resolution continues.
    prefs.getString(longUrl, "").orEmpty().takeIf(::isCleanShortUrl)?.let { return@withContext it }

    // Adds action=shortLink with "&" when a query exists, e.g. "…?courseId=abc" becomes
    // "…?courseId=abc&action=shortLink".
    val shortLinkPreviewUrl = buildString {
        append(longUrl)
        append(if (longUrl.contains('?')) "&" else "?")
        append("action=shortLink")
    }
    val backendShortUrl = runCatching {
        val (status, body) = fetchText(shortLinkPreviewUrl)
        // A non-2xx status or a missing shortUrl key gives "", and unparsable JSON throws and is
        // caught as "".
        if (status !in 200..299) "" else JSONObject(body).optString("shortUrl")
    }.getOrDefault("")

    // The backend result is used only if it passes the check; otherwise the long URL is sent,
    // encoded, to the TinyURL create API.
    val result = if (isCleanShortUrl(backendShortUrl)) {
        backendShortUrl
    } else runCatching {
        val encoded = URLEncoder.encode(longUrl, StandardCharsets.UTF_8.toString())
        val (status, body) = fetchText("$SHORTENER_CREATE_URL?url=$encoded")
        // That API returns the short link as plain text, trimmed here to drop trailing whitespace.
        if (status !in 200..299) "" else body.trim()
    }.getOrDefault("")

    // Failures are not cached, so reopening the dialog retries the network.
    if (!isCleanShortUrl(result)) return@withContext ""
    prefs.edit().putString(longUrl, result).apply()
    result
}

/**
 * Computes the initial state synchronously from the built-in link or the cache, so known links
 * appear at once with no spinner. Both remembers are keyed on longUrl, so a new URL resets the
 * state and restarts the effect.
 */
@Composable
private fun rememberCleanSignupLink(longUrl: String): CleanSignupLink {
    val context = LocalContext.current
    val initial = remember(longUrl) {
        val prefs = context.getSharedPreferences(SHORT_LINK_PREFS, Context.MODE_PRIVATE)
        val seeded = seededShortUrl(longUrl)
        val cached = when {
            isCleanShortUrl(seeded) -> seeded
            else -> prefs.getString(longUrl, "").orEmpty().takeIf(::isCleanShortUrl).orEmpty()
        }
        // With a link found, loading and failed are false; with a blank long URL, failed is true
        // and nothing loads; otherwise loading starts true.
        CleanSignupLink(url = cached, loading = cached.isBlank() && longUrl.isNotBlank(), failed = longUrl.isBlank())
    }
    val state = remember(longUrl) { mutableStateOf(initial) }
    LaunchedEffect(longUrl) {
        // Skips the network when the initial state already has a link or the long URL is blank,
        // leaving that state untouched.
        if (state.value.url.isBlank() && longUrl.isNotBlank()) {
            state.value = CleanSignupLink(loading = true)
            val resolved = resolveCleanSignupUrl(context.applicationContext, longUrl)
            state.value = if (resolved.isNotBlank()) {
                CleanSignupLink(resolved, loading = false)
            } else {
                CleanSignupLink(loading = false, failed = true)
            }
        }
    }
    return state.value
}

@Composable
fun SignupQrDialog(course: Course, url: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val cleanLink = rememberCleanSignupLink(url)
    // The bitmap is rebuilt only when the short link changes; a blank link gives null.
    val bitmap = remember(cleanLink.url) { qrBitmap(cleanLink.url) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Signup QR · ${course.name}") },
        text = {
                Column(Modifier.fillMaxWidth()) {
                    // Loading must be checked first, since the bitmap is null while the link
                    // resolves and would otherwise show the failure text.
                    when {
                        cleanLink.loading -> Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            CircularProgressIndicator()
                            Text("Creating a clean short link…")
                        }
                        cleanLink.failed || bitmap == null -> Text(
                            "The short link could not be created. Check your connection and open this QR again."
                        )
                        else -> {
                            Image(
                                bitmap = bitmap.asImageBitmap(),
                                contentDescription = "Signup QR code",
                                modifier = Modifier.fillMaxWidth().padding(8.dp)
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(cleanLink.url)
                        }
                    }
                }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both actions stay disabled until a short link exists.
                OutlinedButton(onClick = { openBrowser(context, cleanLink.url) }, enabled = cleanLink.url.isNotBlank(), content = ComposableSingletonsSharingKt.courseQrOpenLabel)
                Button(onClick = { shareText(context, course.name, cleanLink.url) }, enabled = cleanLink.url.isNotBlank(), content = ComposableSingletonsSharingKt.courseQrShareLabel)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsSharingKt.courseQrCloseLabel) }
    )
}

/**
 * Encodes the pairing link from AdminPairing.create directly, without shortening, and shares it as
 * plain text.
 */
@Composable
fun AdminPairingQrDialog(config: SheetsConfig, onDismiss: () -> Unit) {
    // The link is recomputed only when one of these three config fields changes.
    val link = remember(config.webAppUrl, config.apiToken, config.adminEmail) {
        AdminPairing.create(config)
    }
    val bitmap = remember(link) { qrBitmap(link) }
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Link another admin phone") },
        text = {
            Column(Modifier.fillMaxWidth()) {
                // A null bitmap, from a blank link or an encoding failure, shows the connect
                // prompt instead of a QR code.
                if (bitmap == null) {
                    Text("Connect this phone to Google Sheets first.")
                } else {
                    Text("On the other admin phone, scan this with the camera and tap the link. The app imports the URL and key automatically.")
                    Spacer(Modifier.height(10.dp))
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "Admin phone pairing QR code",
                        modifier = Modifier.fillMaxWidth().padding(8.dp)
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("Keep this QR private. It contains the admin connection key.")
                }
            }
        },
        confirmButton = {
            Button(onClick = { shareText(context, "Dance Juice Admin pairing", link) }, enabled = link.isNotBlank(), content = ComposableSingletonsSharingKt.sharePairingLinkLabel)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsSharingKt.pairingCloseLabel) }
    )
}

/**
 * Same as signupUrl but with groupId; seededShortUrl checks this parameter before courseId.
 */
fun signupGroupUrl(baseUrl: String, groupId: String): String {
    return DANCE_JUICE_SIGNUP_URL + "?groupId=" + URLEncoder.encode(groupId, StandardCharsets.UTF_8.toString())
}

/**
 * Follows the same short-link, QR and button flow as SignupQrDialog, with an extra line about the
 * shared link.
 */
@Composable
fun SignupGroupQrDialog(group: SignupGroup, url: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val cleanLink = rememberCleanSignupLink(url)
    val bitmap = remember(cleanLink.url) { qrBitmap(cleanLink.url) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Shared signup QR · ${group.name}") },
        text = {
            Column(Modifier.fillMaxWidth()) {
                // Branch order matches the course dialog for the same reason: loading before the
                // null-bitmap check.
                when {
                    cleanLink.loading -> Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        CircularProgressIndicator()
                        Text("Creating a clean short link…")
                    }
                    cleanLink.failed || bitmap == null -> Text(
                        "The short link could not be created. Check your connection and open this QR again."
                    )
                    else -> {
                        Text("This one link contains all selected events. Registrations are still saved separately per event.")
                        Spacer(Modifier.height(10.dp))
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = "Shared signup QR code",
                            modifier = Modifier.fillMaxWidth().padding(8.dp)
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(cleanLink.url)
                    }
                }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { openBrowser(context, cleanLink.url) }, enabled = cleanLink.url.isNotBlank(), content = ComposableSingletonsSharingKt.groupQrOpenLabel)
                Button(onClick = { shareText(context, group.name, cleanLink.url) }, enabled = cleanLink.url.isNotBlank(), content = ComposableSingletonsSharingKt.groupQrShareLabel)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsSharingKt.groupQrCloseLabel) }
    )
}
