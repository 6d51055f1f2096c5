/*
 * Exercises the tab layout: Home's course list and its empty message, Home's quick buttons, the
 * student actions on the Students tab, and the Statistics arrange mode, whose order must outlive
 * the screen. Tab clicks go through openTab, and the quick buttons are told apart from tabs with
 * !tab.
 */
package com.quarotia.admin

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TabsTest {
    @get:Rule val rule = createAppRule()

    @Test
    fun homeListsAnUpcomingCourseAndOpensIt() {
        // The default course starts in seven days, so it counts as upcoming and Home lists it.
        seed(listOf(course("Salsa Night")))
        launch()
        rule.onNodeWithText("No active events yet. Open Courses to create one.").assertDoesNotExist()
        rule.onNodeWithText("Salsa Night").performClick()
        // The Back button shows that the course screen opened.
        rule.onNodeWithText("← Back").assertIsDisplayed()
    }

    @Test
    fun homeShowsTheEmptyMessageWithoutCourses() {
        // With only a course that started 100 days ago, Home shows the empty message.
        seed(listOf(course("Old", startsInDays = -100)))
        launch()
        rule.onNodeWithText("No active events yet. Open Courses to create one.").assertIsDisplayed()
    }

    @Test
    fun quickButtonsSwitchTabs() {
        launch()
        // The quick button has the same text as the tab, so !tab picks Home's button.
        rule.onNode(hasText("Students") and hasClickAction() and !tab("Students")).performClick()
        rule.onNodeWithText("No students yet. Signups arrive when the app syncs.").assertExists()
        rule.openTab("Home")
        rule.onNode(hasText("Courses") and hasClickAction() and !tab("Courses")).performClick()
        rule.onNodeWithText("Current & upcoming").assertExists()
    }

    @Test
    fun studentActionsChangeTheStoredRegistration() {
        seed(listOf(course("Salsa")), listOf(registration("Ana", "salsa")))
        launch()
        rule.openTab("Students")
        // Reads a fresh copy on each call, so every check sees what the last tap stored.
        fun stored() = repository.loadRegistrations().single()
        rule.onNodeWithText("Approve").performClick()
        assertEquals(EnrollmentStatus.Approved, stored().enrollmentStatus)
        rule.onNodeWithText("Waitlist").performClick()
        assertEquals(EnrollmentStatus.Waitlist, stored().enrollmentStatus)
        // Requires a click action, so only the Paid control is matched.
        rule.onNode(hasText("Paid") and hasClickAction()).performClick()
        // No amount due on the signup: the full course price is due.
        assertEquals(PaymentStatus.Paid to 1200, stored().paymentStatus to stored().amountPaidSek)
        rule.onNodeWithText("Waitlist · Paid · 1200 kr").assertExists()
        rule.onNodeWithText("Remove").performClick()
        rule.onNodeWithText("Ana").assertDoesNotExist()
        assertTrue(repository.loadRegistrations().isEmpty())
    }

    @Test
    fun arrangeMovesAChartAndTheOrderIsKept() {
        launch()
        rule.openTab("Statistics")
        rule.onNodeWithText("Arrange").performClick()
        // Moves the first chart in the list down one place.
        rule.onAllNodesWithContentDescription("Down").onFirst().performClick()
        rule.onNodeWithText("Done").performClick()
        val roles = rule.onNodeWithText("Role balance").getUnclippedBoundsInRoot().top
        val attendance = rule.onNodeWithText("Attendance by class").getUnclippedBoundsInRoot().top
        // Role balance now sits above Attendance by class on screen.
        assertTrue(roles < attendance)
        // A new AppController reads the saved order, so this checks that the move was stored and
        // not just drawn.
        assertEquals(listOf("roles", "attendance", "money", "signups"), AppController(context).statisticsOrder)
    }
}
