/*
 * Keeps the fixed text, icons and messages of the admin UI as top-level composable lambda values,
 * so the same lambda instance is reused wherever it is passed instead of a new one being built at
 * each call site. Each value's receiver type decides where it fits: ColumnScope content goes into
 * a column slot, RowScope content into a row slot, and the receiver-less ones into plain
 * composable slots. None of them takes parameters or reads state, so each always draws the same
 * content.
 */
package com.quarotia.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Padded by 16dp and drawn in light gray; the ColumnScope receiver means it can only be passed
 * where column content is expected.
 */
internal val emptyEventsMessage: @Composable ColumnScope.() -> Unit = { Text("No active events yet. Open Courses to create one.", Modifier.padding(16.dp), color = Color.LightGray) }

internal val coursesLabel: @Composable RowScope.() -> Unit = { Text("Courses") }

internal val studentsLabel: @Composable RowScope.() -> Unit = { Text("Students") }

internal val syncLabel: @Composable RowScope.() -> Unit = { Text("Sync") }

/**
 * The icon has a null content description, so it stays decorative and the "Combine" text carries
 * the meaning; the 6dp spacer keeps icon and text apart.
 */
internal val combineButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Add, null); Spacer(Modifier.width(6.dp)); Text("Combine") }

/**
 * Icon-only content, so "New course" is its only accessible text.
 */
internal val newCourseIcon: @Composable () -> Unit = { Icon(Icons.Default.Add, "New course") }

internal val nameLabel: @Composable () -> Unit = { Text("Name") }

internal val danceStyleLabel: @Composable () -> Unit = { Text("Dance style") }

internal val levelLabel: @Composable () -> Unit = { Text("Level") }

internal val startDateLabel: @Composable () -> Unit = { Text("Start date \u00B7 YYYY-MM-DD") }

internal val dayOfWeekLabel: @Composable () -> Unit = { Text("Day of week") }

internal val startLabel: @Composable () -> Unit = { Text("Start") }

internal val endLabel: @Composable () -> Unit = { Text("End") }

internal val locationLabel: @Composable () -> Unit = { Text("Location") }

internal val classesLabel: @Composable () -> Unit = { Text("Classes") }

/**
 * Same content as saveSignupButton and saveEditButton, but a separate value, so changing one
 * leaves the others as they are.
 */
internal val saveCourseButton: @Composable RowScope.() -> Unit = { Text("Save") }

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val archivedTab: @Composable () -> Unit = { Text("Archived") }

/**
 * Same text as archivedTab, kept as its own value.
 */
internal val archivedChip: @Composable () -> Unit = { Text("Archived") }

internal val approveLabel: @Composable () -> Unit = { Text("Approve") }

internal val paidLabel: @Composable () -> Unit = { Text("Paid") }

internal val removeLabel: @Composable () -> Unit = { Text("Remove") }

internal val webAppUrlLabel: @Composable () -> Unit = { Text("Web app URL") }

internal val apiTokenLabel: @Composable () -> Unit = { Text("API token") }

internal val adminEmailLabel: @Composable () -> Unit = { Text("Admin email") }

internal val saveSignupButton: @Composable RowScope.() -> Unit = { Text("Save") }

internal val syncNowButton: @Composable RowScope.() -> Unit = { Text("Sync now") }

internal val pairPhoneButton: @Composable RowScope.() -> Unit = { Text("Pair phone") }

internal val clearOldDataButton: @Composable RowScope.() -> Unit = { Text("Clear old students & archived data") }

internal val backButton: @Composable RowScope.() -> Unit = { Text("\u2190 Back") }

internal val signupQrIcon: @Composable () -> Unit = { Icon(Icons.Default.QrCode2, "Signup QR") }

internal val editButton: @Composable RowScope.() -> Unit = { Text("Edit") }

internal val classHeldButton: @Composable RowScope.() -> Unit = { Text("+ class held") }

/**
 * Unlike combineButtonContent, no spacer sits between the icon and the text.
 */
internal val deleteButton: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Delete, null); Text("Delete") }

internal val addClassLogButton: @Composable RowScope.() -> Unit = { Text("Add class log") }

internal val coverQuestionLabel: @Composable () -> Unit = { Text("What did you cover?") }

internal val saveEditButton: @Composable RowScope.() -> Unit = { Text("Save") }

internal val cancelEditButton: @Composable RowScope.() -> Unit = { Text("Cancel") }
