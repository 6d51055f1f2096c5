/*
 * Checks how a course or a combined signup gets its QR share link, with TestCloud's local server
 * answering both the signup backend and the shortener. The QR helper waits for the link text
 * because it arrives asynchronously. shownLink then reads the link back so the tests can compare
 * it with the share intent, the fallback path and the app's cache. The last test takes a combined
 * signup through create, QR, edit and delete.
 */
package com.quarotia.admin

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SignupLinksTest {
    @get:Rule val rule = createAppRule()

    /**
     * Expects the app to be launched already; it only navigates and waits until a link with the
     * short-link prefix is shown.
     */
    private fun openCourseQr(name: String) {
        rule.openTab("Courses")
        rule.onNodeWithText(name).performClick()
        rule.onNodeWithContentDescription("Signup QR").performClick()
        rule.waitForText("https://tinyurl.com/", substring = true)
    }

    /**
     * Reads the exact text of the one node containing the prefix; single() fails if that node
     * holds more than one text entry.
     */
    private fun shownLink() = rule.onNodeWithText("https://tinyurl.com/", substring = true).fetchSemanticsNode()
        .config[SemanticsProperties.Text].single().text

    @Test
    fun courseQrShowsTheBackendsShortLinkAndSharesIt() {
        TestCloud.sheet()
        seed(listOf(course("Salsa")))
        launch()
        openCourseQr("Salsa")
        val link = shownLink()
        rule.onNodeWithText("Share").performClick()
        // The Share button must start a chooser, which Robolectric records as the application's
        // next started activity.
        val chooser = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The wrapped send intent carries exactly the link shown on screen.
        assertEquals(Intent.ACTION_SEND to link, send.action to send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aFailingBackendFallsBackToTheShortener() {
        // With the signup backend answering 503, the app must still show a link with the same
        // prefix, now from the shortener call.
        TestCloud.sheet().signupBackendUp = false
        seed(listOf(course("Salsa")))
        launch()
        openCourseQr("Salsa")
        assertTrue(shownLink().startsWith("https://tinyurl.com/"))
    }

    @Test
    fun aResolvedLinkIsReusedFromTheCache() {
        val stub = TestCloud.sheet()
        seed(listOf(course("Salsa")))
        launch()
        openCourseQr("Salsa")
        val first = shownLink()
        rule.onNodeWithText("Close").performClick()
        // The stand-in forgets its links and hands the same code to another URL: only the cache can give the first link back.
        stub.loadSheet(JSONObject().put("apiToken", TestCloud.TOKEN))
        assertEquals(first, URL("${stub.baseUrl}/api-create.php?url=https%3A%2F%2Fexample.com").readText())
        rule.onNodeWithContentDescription("Signup QR").performClick()
        rule.onNodeWithText(first).assertExists()
    }

    @Test
    fun aCombinedSignupIsSavedEditedAndDeleted() {
        TestCloud.sheet()
        seed(listOf(course("Salsa"), course("Bachata", startsInDays = 8)))
        launch()
        rule.openTab("Courses")
        // Limits matches to nodes inside the dialog, since course names and Save also exist on the
        // screen behind it.
        val inDialog = hasAnyAncestor(isDialog())
        rule.onNode(hasText("Combine") and hasClickAction()).performClick()
        rule.onNodeWithText("Combined signup name").performTextInput("Friday mix")
        rule.onNode(hasText("Salsa") and inDialog).performScrollTo().performClick()
        // With only Salsa picked, Save is disabled; picking Bachata as well enables it.
        rule.onNode(hasText("Save") and inDialog).assertIsNotEnabled()
        rule.onNode(hasText("Bachata") and inDialog).performScrollTo().performClick()
        rule.onNode(hasText("Save") and inDialog).performClick()
        rule.onNodeWithText("Friday mix").assertExists()
        // The stored group lists both course ids, salsa then bachata.
        assertEquals(listOf(listOf("salsa", "bachata")), repository.loadSignupGroups().map { it.courseIds })

        rule.mainClock.advanceTimeBy(5_000) // the "saved" snackbar covers the card's buttons until then
        // Opening the group's QR must also produce a short link before the dialog is closed.
        rule.onNodeWithContentDescription("QR code").performScrollTo().performClick()
        rule.waitForText("https://tinyurl.com/", substring = true)
        rule.onNodeWithText("Close").performClick()

        rule.onNodeWithContentDescription("Edit").performScrollTo().performClick()
        rule.onNode(hasText("Combined signup name") and hasText("Friday mix")).performTextReplacement("Saturday mix")
        rule.onNode(hasText("Save") and inDialog).performClick()
        rule.onNodeWithText("Saturday mix").assertExists()
        assertEquals(listOf("Saturday mix"), repository.loadSignupGroups().map { it.name })

        // Waits out the snackbar raised by the edit, as after the first save.
        rule.mainClock.advanceTimeBy(5_000)
        rule.onNodeWithContentDescription("Delete").performScrollTo().performClick()
        rule.onNodeWithText("Saturday mix").assertDoesNotExist()
        assertTrue(repository.loadSignupGroups().isEmpty())
    }
}
