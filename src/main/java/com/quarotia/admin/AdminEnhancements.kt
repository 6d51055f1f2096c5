/*
 * A Compose section for an admin screen, built as two cards, a divider and the update card. The
 * first card reads the clipboard, pulls a pairing link out of free text with extractPairingLink
 * and hands it to controller.importPairingUri. The second card copies a recovery link made by
 * AdminPairing.create from the stored config. Both cards read controller.sheetsConfig on each
 * recomposition, so which buttons are enabled follows the stored URL and token. Status from the
 * paste flow lives in local remembered state, while the copy flow reports through
 * controller.showMessage.
 */
package com.quarotia.admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AdminEnhancements(controller: AppController) {
    val context = LocalContext.current
    // Holds the last paste result; null hides the status line at the bottom of the first card.
    // Being remembered, it is lost once this composable leaves composition.
    var message by remember { mutableStateOf<String?>(null) }

    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(surfaceDark)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Text("Merge old Admin data", color = Color.White, fontWeight = FontWeight.Bold)
            Text(
                "Use the private pairing link from the old Dance Juice Admin. This imports its connection and safely merges the old events, students and signups into this app.",
                color = Color.LightGray,
                fontSize = 13.sp
            )
            // Both the URL and the token must be non-blank, so a half-stored connection still
            // leaves Sync now disabled.
            val connected = controller.sheetsConfig.webAppUrl.isNotBlank() &&
                controller.sheetsConfig.apiToken.isNotBlank()
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the first clip item is read. An empty clipboard becomes an empty string,
                // which extractPairingLink turns into null, so it gets the copy-first hint.
                Button(
                    onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val raw = clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
                        val extracted = extractPairingLink(raw)
                        if (extracted == null) {
                            message = "Copy the Pair phone link from the old Admin first"
                        } else {
                            // The Boolean from importPairingUri picks the message. The success
                            // text speaks of merging, but this handler makes no sync call of its
                            // own.
                            message = if (controller.importPairingUri(Uri.parse(extracted))) {
                                "Old Admin connected — merging now"
                            } else {
                                "That pairing link could not be imported"
                            }
                        }
                    }
                ) { Text("Paste pairing link") }
                // Its enabled state comes from connected, which was read during this composition,
                // so it updates only on recomposition.
                OutlinedButton(enabled = connected, onClick = { controller.syncNow() }) {
                    Text("Sync now")
                }
            }
            message?.let { Text(it, color = accentSoft, fontSize = 12.sp) }
            // Counts are read from the controller's lists on each recomposition; they are not
            // tracked separately here.
            Text("Local now: ${controller.courses.size} events · ${controller.registrations.size} students", color = Color.Gray, fontSize = 12.sp)
        }
    }

    HorizontalDivider()

    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(surfaceDark)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Owner recovery & diagnostics", color = Color.White, fontWeight = FontWeight.Bold)
            Text(
                if (controller.sheetsConfig.webAppUrl.isBlank() || controller.sheetsConfig.apiToken.isBlank()) {
                    "No owner connection is stored on this phone. Import the private pairing link above to recover Admin access."
                } else {
                    "Owner connection present. Recovery actions remain tied to the private Admin pairing key."
                },
                color = Color.LightGray,
                fontSize = 13.sp
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Unlike Sync now, this button needs only the URL. With a URL but no token stored,
                // it is the only button here that can call syncNow.
                OutlinedButton(
                    enabled = controller.sheetsConfig.webAppUrl.isNotBlank(),
                    onClick = { controller.syncNow() }
                ) { Text("Retry sync") }
                // When AdminPairing.create returns a blank string, nothing is copied and no
                // message is shown.
                OutlinedButton(
                    enabled = controller.sheetsConfig.webAppUrl.isNotBlank() && controller.sheetsConfig.apiToken.isNotBlank(),
                    onClick = {
                        val link = AdminPairing.create(controller.sheetsConfig)
                        if (link.isNotBlank()) {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("Dance Juice Admin recovery", link))
                            controller.showMessage("Private recovery link copied")
                        }
                    }
                ) { Text("Copy recovery link") }
            }
        }
    }

    HorizontalDivider()
    // The update card is placed after the divider, below both admin cards.
    QuaroTiaUpdateCard()
}

// Finds the first pairing link in arbitrary pasted text and cuts it at the first whitespace.
private fun extractPairingLink(raw: String): String? {
    // The prefix match ignores case, so leading text before the link is skipped. For "Open
    // <link>?k=1 now", start points at the link, and the cuts below give "<link>?k=1".
    val start = raw.indexOf("dancejuiceadmin://pair", ignoreCase = true)
    if (start < 0) return null
    // Only space, newline and carriage return end the link. Tabs and other whitespace inside the
    // text stay in the result, and trim removes them only at the ends.
    return raw.substring(start)
        .substringBefore(' ')
        .substringBefore('\n')
        .substringBefore('\r')
        .trim()
        .takeIf { it.startsWith("dancejuiceadmin://pair", ignoreCase = true) }
}
