/*
 * Builds the app's root UI: it tracks which bottom-bar screen is active and which course is open,
 * and shows either that course's detail view or the active top-level screen. All navigation state
 * lives in remembered local state, while the controller supplies courses, registrations and a
 * one-shot message. The message is shown in a snackbar and then consumed. Opening a course hides
 * the bottom bar, and Back closes the course first, then returns to Home.
 */
package com.quarotia.admin

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun QuaroTiaApp(
    controller: AppController,
    initialCourseId: String? = null,
    initialClassLogLesson: Int? = null
) {
    // The value is kept across recompositions only, so the app starts on Home whenever this
    // composable enters composition again.
    var activeScreen by remember { mutableStateOf(AppScreen.Home) }
    // A non-null id means a course detail is showing, so passing initialCourseId lets the app open
    // directly into that course.
    var selectedCourseId by remember { mutableStateOf(initialCourseId) }
    // This applies only to the course given at start-up and is cleared once that course's detail
    // has been composed.
    var activeClassLogLesson by remember { mutableStateOf(initialClassLogLesson) }
    val snackbarHostState = remember { SnackbarHostState() }
    val transientMessage = controller.transientMessage

    // Because the handler is always enabled, a press on Home with no course open is still consumed
    // and does nothing.
    BackHandler(enabled = true) {
        when {
            // Closing the course leaves activeScreen untouched, so Back returns to the screen the
            // course was opened from.
            selectedCourseId != null -> selectedCourseId = null
            activeScreen != AppScreen.Home -> activeScreen = AppScreen.Home
            else -> Unit
        }
    }

    // The effect is keyed on the message, so a new message restarts it. showSnackbar suspends
    // until the snackbar is dismissed, and only then is the message cleared through
    // consumeMessage.
    LaunchedEffect(transientMessage) {
        transientMessage?.let {
            snackbarHostState.showSnackbar(it)
            controller.consumeMessage()
        }
    }

    QuaroTiaTheme {
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = appBg,
            bottomBar = {
                if (selectedCourseId == null) {
                    NavigationBar(containerColor = Color(0xFF101318)) {
                        AppScreen.entries.forEach { dest ->
                            NavigationBarItem(
                                selected = activeScreen == dest,
                                onClick = { activeScreen = dest },
                                icon = { Icon(dest.icon, contentDescription = null) },
                                label = { Text(dest.title, fontSize = 10.sp) },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = accentSoft,
                                    selectedTextColor = accentSoft,
                                    indicatorColor = accent.copy(alpha = 0.22f)
                                )
                            )
                        }
                    }
                }
            }
        ) { innerPadding ->
            Box(
                modifier = Modifier.padding(innerPadding).fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // If the selected id matches no loaded course, find returns null and the screen
                // list is shown. The bottom bar stays hidden, though, because the id itself is
                // still non-null.
                val selected = controller.courses.find { it.id == selectedCourseId }
                if (selected != null) {
                    CourseDetailScreen(
                        course = selected,
                        registrations = controller.registrations.filter { it.courseId == selected.id },
                        controller = controller,
                        onBack = { selectedCourseId = null },
                        openClassLogLesson = if (selected.id == initialCourseId) activeClassLogLesson else null
                    )
                    // This runs after the first composition for each course id. The detail screen
                    // sees the start-up lesson once, and reopening that course later does not jump
                    // to the lesson again.
                    LaunchedEffect(selected.id) {
                        activeClassLogLesson = null
                    }
                } else {
                    // Each screen gets callbacks that write back into this composable's state, so
                    // selecting a course from any screen opens its detail view.
                    when (activeScreen) {
                        AppScreen.Home -> DashboardScreen(
                            controller = controller,
                            onCourseSelected = { selectedCourseId = it },
                            onNavigate = { activeScreen = it }
                        )
                        AppScreen.Courses -> CoursesScreen(
                            controller = controller,
                            onCourseSelected = { selectedCourseId = it }
                        )
                        AppScreen.Students -> StudentsScreen(controller = controller)
                        AppScreen.Statistics -> GlobalStatisticsScreen(
                            controller = controller,
                            onCourseSelected = { selectedCourseId = it }
                        )
                        AppScreen.Settings -> SettingsScreen(controller = controller)
                    }
                }
            }
        }
    }
}
