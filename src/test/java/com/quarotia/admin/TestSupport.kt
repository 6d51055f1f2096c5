/*
 * Shared setup for the app tests: starting the local CloudStub and pointing the app at it,
 * building seed data, writing it to AppRepository, launching MainActivity, and Compose helpers for
 * tabs and waiting. Tests launch through launch rather than ActivityScenario directly, because it
 * starts the server first and records each scenario so createAppRule can close it after the test.
 * The seed helpers derive ids from names, and the tests then assert on those ids.
 */
package com.quarotia.admin

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import stubs.CloudStub

/** One stand-in for the whole test JVM: the app reads its addresses once. */
object TestCloud {
    /**
     * Port 0 makes the server pick a free port, so the four addresses can only be set after start;
     * lazy makes this happen once per JVM.
     */
    val stub: CloudStub by lazy {
        CloudStub().start().also {
            System.setProperty("quarotia.bridgeUrl", "${it.baseUrl}/bridge")
            System.setProperty("quarotia.signupUrl", "${it.baseUrl}/signup")
            System.setProperty("quarotia.shortenerUrl", "${it.baseUrl}/api-create.php")
            System.setProperty("quarotia.releaseUrl", "${it.baseUrl}/release")
        }
    }

    /**
     * The token the sheet accepts; connection below uses it, so its syncs succeed.
     */
    const val TOKEN = "sheet-token"

    /** A fresh sheet with [registrations] signed up by students. */
    fun sheet(vararg registrations: JSONObject): CloudStub =
        stub.apply { signupBackendUp = true; loadSheet(JSONObject().put("apiToken", TOKEN).put("registrations", JSONArray(registrations.toList()))) }
}

val context: Context get() = ApplicationProvider.getApplicationContext()
/**
 * A new AppRepository on each access, so each read sees what the app has stored in the meantime.
 */
val repository get() = AppRepository(context)
val connection = SheetsConfig(webAppUrl = "https://sheet.example/exec", apiToken = TestCloud.TOKEN, adminEmail = "owner@example.com")

/**
 * The id defaults to the lowercased name, e.g. "Salsa One" gets "salsa one"; the default start of
 * seven days ahead makes the course upcoming, and negative values put it in the past.
 */
fun course(name: String, startsInDays: Long = 7, totalClasses: Int = 6, id: String = name.lowercase()) = Course(
    id = id, name = name, danceStyle = "Salsa", level = "Beginner", startDate = LocalDate.now().plusDays(startsInDays).toString(),
    dayOfWeek = "Tuesday", startTime = "19:00", endTime = "20:30", location = "Studio 1", totalClasses = totalClasses,
    fullCoursePriceSek = 1200,
)

/**
 * Ids are "r-" plus the lowercased name, e.g. Ana becomes r-ana, matching sheetRegistration.
 */
fun registration(name: String, courseId: String) = Registration(id = "r-${name.lowercase()}", courseId = courseId, name = name)

/**
 * Must run before launch; config is written only when given, so other tests keep the default,
 * unconnected SheetsConfig.
 */
fun seed(courses: List<Course> = emptyList(), registrations: List<Registration> = emptyList(), config: SheetsConfig? = null) {
    repository.saveCourses(courses)
    repository.saveRegistrations(registrations)
    config?.let { repository.saveSheetsConfig(it) }
}

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/**
 * Touching TestCloud.stub starts the server and sets the quarotia.* properties before the activity
 * can read them.
 */
fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ActivityScenario<MainActivity> {
    TestCloud.stub
    return ActivityScenario.launch<MainActivity>(intent).also { launched += it }
}

/** The compose rule; after each test it closes what the test launched, which stops the app's foreground sync loop. */
fun createAppRule(): ComposeTestRule {
    // An empty rule starts no activity itself, so each test launches through launch.
    val compose = createEmptyComposeRule()
    return object : ComposeTestRule by compose {
        // The cleanup wraps the test body inside the compose rule's own statement and runs in
        // finally, so it also runs when the test fails.
        override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
            override fun evaluate() = try {
                base.evaluate()
            } finally {
                // Scenarios already destroyed, such as those closed by use, are skipped.
                launched.filter { it.state != Lifecycle.State.DESTROYED }.forEach { it.close() }
                launched.clear()
            }
        }, description)
    }
}

/**
 * createdAt and updatedAt are both the current time; CloudStub's merge replaces a row only when
 * the incoming updatedAt is newer.
 */
fun sheetRegistration(name: String, courseId: String): JSONObject = System.currentTimeMillis().let { now ->
    JSONObject().put("id", "r-${name.lowercase()}").put("courseId", courseId).put("name", name).put("createdAt", now).put("updatedAt", now)
}

/** Clicks a bottom-bar tab, not the Home screen's button of the same name. */
fun tab(title: String) = hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

fun ComposeTestRule.openTab(title: String) = onNode(tab(title)).performClick()

/** Waits for work on other threads, letting what they post to the main looper run meanwhile. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(10_000) {
    // Runs callbacks posted to the main looper on every poll; the wait gives up after 10 seconds.
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
