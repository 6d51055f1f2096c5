/*
 * Drives the course screens of MainActivity through Compose semantics and checks both what is
 * shown and what AppRepository stored afterwards. Each test seeds courses and registrations
 * through the shared helpers before launching, so the app starts from a known store. It then acts
 * as a user would: creating, editing, archiving and deleting courses, counting held classes,
 * toggling attendance and managing class logs. The last test skips the tabs and opens the
 * class-log editor straight from launch extras.
 */
package com.quarotia.admin

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CoursesTest {
    @get:Rule val rule = createAppRule()

    /**
     * Starts a fresh activity, then goes to the Courses tab and opens the card; the name must
     * match the card's whole text, since onNodeWithText defaults to an exact match.
     */
    private fun openCourse(name: String) {
        launch()
        rule.openTab("Courses")
        rule.onNodeWithText(name).performClick()
    }

    /**
     * Scrolls the button into view before clicking; performScrollTo needs the node to sit inside a
     * scrollable container.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun createsACourseThroughTheForm() {
        launch()
        rule.openTab("Courses")
        rule.onNodeWithContentDescription("New course").performClick()
        rule.onNodeWithText("Name").performTextInput("Bachata Basics")
        rule.onNodeWithText("Start date · YYYY-MM-DD").performTextInput("2031-03-04")
        // Replacement clears whatever the field already holds, while performTextInput would add to
        // it.
        rule.onNodeWithText("Classes").performTextReplacement("8")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Bachata Basics").assertExists()
        // single() also proves the form created exactly one course in an otherwise empty store.
        val saved = repository.loadCourses().single()
        assertEquals("Bachata Basics" to 8, saved.name to saved.totalClasses)
        assertEquals("2031-03-04", saved.startDate)
    }

    @Test
    fun editsACourseKeepingItsId() {
        seed(listOf(course("Salsa One")))
        openCourse("Salsa One")
        click("Edit")
        // The matcher needs both the label and the current value, so it picks the Name field that
        // still holds the old name.
        rule.onNode(hasText("Name") and hasText("Salsa One")).performTextReplacement("Salsa Two")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Salsa Two").assertExists()
        // The id stays "salsa one", the lowercased seed name, while only the name changes to Salsa
        // Two.
        assertEquals(listOf("salsa one" to "Salsa Two"), repository.loadCourses().map { it.id to it.name })
    }

    @Test
    fun classesHeldStopsAtTotalClasses() {
        // The course started yesterday and has two classes in total; three taps must stop at the
        // cap, 2 of 2, both on screen and in storage.
        seed(listOf(course("Short", startsInDays = -1, totalClasses = 2)))
        openCourse("Short")
        repeat(3) { click("+ class held") }
        rule.onNodeWithText("Classes held 2 of 2").assertExists()
        assertEquals(2, repository.loadCourses().single().classesHeld)
    }

    @Test
    fun switchingActiveOffMovesTheCourseToArchived() {
        seed(listOf(course("Kizomba")))
        openCourse("Kizomba")
        // isToggleable() must match exactly one node, the Active switch, or onNode fails.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        click("← Back")
        rule.onNodeWithText("Kizomba").assertDoesNotExist()
        // Rules out any clickable node that also carries the course name, leaving the Archived
        // filter to tap.
        rule.onNode(hasText("Archived") and hasClickAction() and !hasText("Kizomba")).performClick()
        rule.onNodeWithText("Kizomba").assertExists()
        assertEquals(false, repository.loadCourses().single().active)
    }

    @Test
    fun deletingACourseRemovesItsStudents() {
        // Ana belongs to tango and Bo to zouk, so deleting Tango must drop Ana and keep Bo.
        seed(listOf(course("Tango"), course("Zouk")), listOf(registration("Ana", "tango"), registration("Bo", "zouk")))
        openCourse("Tango")
        click("Delete")
        // After the delete the app is back on the list, where Zouk is still shown.
        rule.onNodeWithText("Zouk").assertExists()
        rule.onNodeWithText("Tango").assertDoesNotExist()
        assertEquals(listOf("zouk"), repository.loadCourses().map { it.id })
        assertEquals(listOf("Bo"), repository.loadRegistrations().map { it.name })
    }

    @Test
    fun attendanceTogglesOnAndOff() {
        seed(listOf(course("Swing", totalClasses = 3)), listOf(registration("Ana", "swing")))
        openCourse("Swing")
        // The interaction is looked up again on every action, so it can be declared before the
        // scroll; the course has three classes and this chip is class 2.
        val chip = rule.onNode(hasText("2") and hasClickAction())
        rule.onNodeWithText("Class logs").performScrollTo()
        chip.performClick()
        // One tap records class 2 as attended; the second tap removes it again, leaving an empty
        // set.
        assertEquals(setOf(2), repository.loadRegistrations().single().attendedClasses)
        chip.performClick()
        assertEquals(emptySet<Int>(), repository.loadRegistrations().single().attendedClasses)
    }

    @Test
    fun classLogIsAddedEditedAndDeleted() {
        val swing = course("Swing")
        seed(listOf(swing))
        openCourse("Swing")
        click("Add class log")
        rule.onNodeWithText("What did you cover?").performTextInput("Basic step")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Basic step").assertExists()
        val log = repository.loadClassLogs().single()
        // A new log starts at lesson 1 and takes the course's start date as its class date.
        assertEquals(Triple(1, swing.startDate, "Basic step"), Triple(log.lessonNumber, log.classDate, log.notes))

        rule.onNodeWithContentDescription("Edit class log").performScrollTo().performClick()
        rule.onNode(hasText("What did you cover?") and hasText("Basic step")).performTextReplacement("Cuban turns")
        rule.onNodeWithText("Save").performClick()
        // Editing keeps the log's id and changes only its notes.
        assertEquals(listOf(log.id to "Cuban turns"), repository.loadClassLogs().map { it.id to it.notes })

        rule.onNodeWithContentDescription("Delete class log").performScrollTo().performClick()
        rule.onNodeWithText("Cuban turns").assertDoesNotExist()
        assertTrue(repository.loadClassLogs().isEmpty())
    }

    @Test
    fun openClassLogLessonOpensTheEditorForThatClass() {
        seed(listOf(course("Swing")))
        // The extras name the course id and lesson 3, so the editor opens for that class without
        // any taps.
        launch(
            Intent(context, MainActivity::class.java)
                .putExtra("open_class_log_course_id", "swing")
                .putExtra("open_class_log_lesson", 3)
        )
        rule.onNodeWithText("What did you cover?").assertExists()
        rule.onNode(hasText("Class number") and hasText("3")).assertExists()
    }
}
