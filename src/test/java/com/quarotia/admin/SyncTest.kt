/*
 * Covers the link between the app and the sheet bridge: saving and pairing a connection, syncing
 * courses and signups both ways, carrying deletions, and the messages shown when a sync can't run.
 * Tests that need the server call TestCloud.sheet first to reset it, then seed the store. They
 * often seed with connection, so the app syncs on launch without a tap. They then poll with
 * waitFor until the background work has reached the repository or the server's rows. Pairing links
 * are built with AdminPairing.create and arrive by intent or by clipboard.
 */
package com.quarotia.admin

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SyncTest {
    @get:Rule val rule = createAppRule()

    @Test
    fun savedConnectionIsKeptAfterARestart() {
        TestCloud.sheet()
        // use closes this first activity at the end of the block, so the second launch below acts
        // as a restart that must read the connection back from storage.
        launch().use {
            rule.openTab("Settings")
            rule.onNodeWithText("Web app URL").performTextInput(connection.webAppUrl)
            rule.onNodeWithText("API token").performTextInput(connection.apiToken)
            rule.onNodeWithText("Admin email").performTextInput(connection.adminEmail)
            rule.onNodeWithText("Save").performClick()
        }
        launch()
        rule.openTab("Settings")
        rule.onNode(hasText("Web app URL") and hasText(connection.webAppUrl)).assertExists()
        val stored = repository.loadSheetsConfig()
        assertEquals(listOf(connection.webAppUrl, connection.apiToken, connection.adminEmail), listOf(stored.webAppUrl, stored.apiToken, stored.adminEmail))
        // The pairing QR warns that it holds the admin key; sharing must be enabled once a
        // connection is stored.
        rule.onNodeWithText("Pair phone").performScrollTo().performClick()
        rule.onNodeWithText("Keep this QR private. It contains the admin connection key.").assertExists()
        rule.onNodeWithText("Share pairing link").assertIsEnabled()
    }

    @Test
    fun syncSendsLocalCoursesAndBringsSheetSignupsBack() {
        // Granted up front so the app may post the signup notification checked below.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val stub = TestCloud.sheet(sheetRegistration("Mia", "salsa"))
        // Seeding with connection makes the app sync by itself at launch; nothing is tapped before
        // the wait.
        seed(listOf(course("Salsa")), config = connection)
        launch()
        rule.waitFor { repository.loadRegistrations().any { it.name == "Mia" } }
        // The local course has reached the server's courses table.
        assertEquals(listOf("salsa"), stub.rows("courses").map { it.getString("id") })
        val notices = shadowOf(context.getSystemService(NotificationManager::class.java)!!).allNotifications
        // Exactly one notification, naming the student and the course.
        assertEquals(listOf("Mia signed up for Salsa"), notices.map { it.extras.getString(Notification.EXTRA_TEXT) })
        rule.openTab("Students")
        rule.onNodeWithText("Salsa · Not set").assertExists()
    }

    @Test
    fun aDeletionOnEitherSideRemovesTheRowOnBoth() {
        val stub = TestCloud.sheet(sheetRegistration("Mia", "salsa"))
        seed(listOf(course("Salsa")), listOf(registration("Ana", "salsa")), connection)
        launch()
        // Ana is local and Mia is on the sheet; both sides hold two rows once the first sync has
        // merged them.
        rule.waitFor { stub.rows("registrations").size == 2 && repository.loadRegistrations().size == 2 }

        rule.openTab("Students")
        // onFirst removes whichever student is listed first; the next wait shows it was Ana, since
        // only r-mia is left on the server.
        rule.onAllNodesWithText("Remove").onFirst().performClick()
        rule.waitFor { stub.rows("registrations").map { it.getString("id") } == listOf("r-mia") }
        // The sent deletion is cleared once the phone has merged the answer.
        rule.waitFor { repository.loadDeletedRegistrationIds().isEmpty() }

        // Another admin phone deletes Mia; this phone's next sync removes her here too.
        val other = GoogleSheetsClient.sync(connection, emptyList(), emptyList(), emptyList(), emptyList(), emptySet(), setOf("r-mia"), emptySet(), emptySet())
        // The client's message is shown if this sync fails.
        assertTrue(other.message, other.success)
        rule.openTab("Home")
        // A manual sync from Home pulls in the deletion and must empty the local list.
        rule.onNode(hasText("Sync") and hasClickAction()).performClick()
        rule.waitFor { repository.loadRegistrations().isEmpty() }
        rule.openTab("Students")
        rule.onNodeWithText("No students yet. Signups arrive when the app syncs.").assertExists()
    }

    @Test
    fun aWrongTokenShowsTheBridgesMessage() {
        TestCloud.sheet()
        // Only the token differs from the server's, so the bridge answers with its own message.
        seed(config = connection.copy(apiToken = "wrong"))
        launch()
        rule.waitForText("The API token does not match this sheet")
        // The same message is also stored as lastSyncMessage.
        assertEquals("The API token does not match this sheet", repository.loadSheetsConfig().lastSyncMessage)
    }

    @Test
    fun syncingWithoutAConnectionAsksToConnect() {
        // There is no seed and no server setup: with no saved connection, tapping Sync must only
        // show the prompt to connect.
        launch()
        rule.onNode(hasText("Sync") and hasClickAction()).performClick()
        rule.waitForText("Open Google Sheets settings and connect this admin phone first")
    }

    @Test
    fun aPairingLinkOpenedOnThePhoneImportsAndSyncs() {
        TestCloud.sheet(sheetRegistration("Mia", "salsa"))
        // Opening the pairing link with ACTION_VIEW both imports the connection and starts a sync,
        // shown by Mia arriving without a tap.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(AdminPairing.create(connection))))
        rule.waitFor { repository.loadRegistrations().isNotEmpty() }
        assertEquals(connection.apiToken, repository.loadSheetsConfig().apiToken)
    }

    @Test
    fun aBadPairingLinkChangesNothing() {
        // This link's data can't be imported, so the stored config must stay equal to a default
        // SheetsConfig.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("dancejuiceadmin://pair?data=bm90LWpzb24")))
        rule.openTab("Settings")
        rule.onNodeWithText("Not connected").assertExists()
        assertEquals(SheetsConfig(), repository.loadSheetsConfig())
    }

    @Test
    fun aPastedPairingLinkImportsAndTheRecoveryLinkIsCopied() {
        TestCloud.sheet()
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        // The link sits inside other text, so the paste has to pick it out.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "Pair: ${AdminPairing.create(connection)}\nthanks"))
        launch()
        rule.openTab("Settings")
        rule.onNodeWithText("Paste pairing link").performScrollTo().performClick()
        rule.onNodeWithText("Old Admin connected — merging now").assertExists()
        assertEquals(connection.webAppUrl, repository.loadSheetsConfig().webAppUrl)
        // Empties the clipboard so the last check can only pass if Copy recovery link writes to
        // it.
        clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
        rule.mainClock.advanceTimeBy(5_000) // the "paired" snackbar covers the buttons until then
        rule.onNodeWithText("Copy recovery link").performScrollTo().performClick()
        // The copied text is a pairing link rebuilt from the stored config.
        assertEquals(AdminPairing.create(repository.loadSheetsConfig()), clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun freshStartKeepsCurrentCoursesAndClearsStudents() {
        seed(
            listOf(course("Current"), course("Old").copy(active = false)),
            listOf(registration("Ana", "current"), registration("Bo", "old"))
        )
        launch()
        rule.openTab("Settings")
        rule.onNodeWithText("Clear old students & archived data").performScrollTo().performClick()
        assertEquals(listOf("current"), repository.loadCourses().map { it.id })
        assertTrue(repository.loadRegistrations().isEmpty())
    }
}
