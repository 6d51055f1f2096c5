/*
 * Two Compose pieces for combined signups, which are named sets of courses offered through one
 * link. SignupGroupFormDialog builds or edits a SignupGroup: it keeps the form in local state and
 * hands a finished value to onSave only when Save is pressed. SignupGroupCard shows a saved group
 * by looking up its courseIds in the same course list. The card passes QR, edit and delete clicks
 * to its callbacks, so the caller decides when to open the dialog. The caller passes null as
 * initial for a new group, or the existing group to edit it.
 */
package com.quarotia.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID

/**
 * Nothing is written back while the user types; the caller gets one SignupGroup through onSave, or
 * onDismiss on Cancel or an outside tap.
 */
@Composable
fun SignupGroupFormDialog(
    courses: List<Course>,
    initial: SignupGroup?,
    onDismiss: () -> Unit,
    onSave: (SignupGroup) -> Unit
) {
    // All five state values are keyed on initial?.id, so they reset when a different group is
    // passed in, or when switching between new and edit. A changed initial with the same id keeps
    // what the user has already typed.
    var name by remember(initial?.id) { mutableStateOf(initial?.name ?: "") }
    var intro by remember(initial?.id) { mutableStateOf(initial?.intro ?: "Choose the Dance Juice events you want to join.") }
    // A set keeps each id at most once, so toggling never creates duplicates and membership checks
    // ignore order.
    var selectedIds by remember(initial?.id) { mutableStateOf(initial?.courseIds?.toSet() ?: emptySet()) }
    // A new group has a null initial, and null != Single, so it starts in Multiple mode; only a
    // group saved as Single starts in Single mode.
    var multiple by remember(initial?.id) { mutableStateOf(initial?.selectionMode != SignupGroupSelectionMode.Single) }
    var active by remember(initial?.id) { mutableStateOf(initial?.active ?: true) }
    // Archived courses are left out; courses without a next occurrence come first.
    val sortedCourses = courses
        .filter { courseBucket(it) != CourseBucket.Archive }
        .sortedWith(compareBy<Course> { nextCourseOccurrence(it) })
    // Recomputed on every recomposition. For example, if sortedCourses is [A, B, C] and
    // selectedIds is {C, A, X} with X archived, then savedIds is [A, C], which is two entries and
    // enough to enable Save.
    val savedIds = sortedCourses.map { it.id }.filter { it in selectedIds }

    // Saving keeps the existing id when editing and makes a new UUID otherwise. The saved
    // courseIds follow sortedCourses order, not click order. Selected ids that are not in
    // sortedCourses, such as archived courses, are dropped from what is saved and do not count
    // toward the two-course minimum that enables Save.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial == null) "Combine courses" else "Edit combined signup") },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Spaces are kept while typing and trimmed only on save; a blank name keeps Save
                // disabled.
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Combined signup name") }, placeholder = { Text("e.g. Salsa night") }, singleLine = true, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences))
                OutlinedTextField(value = intro, onValueChange = { intro = it }, label = { Text("Youth signup intro") }, singleLine = false, minLines = 2, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences))
                Text("Selection", color = Color.LightGray, fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The two chips work as a radio pair: each one sets multiple outright instead
                    // of toggling it, so exactly one chip is always selected.
                    FilterChip(selected = !multiple, onClick = { multiple = false }, label = { Text("Choose one event") })
                    FilterChip(selected = multiple, onClick = { multiple = true }, label = { Text("Several same-day events") })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Link active", fontWeight = FontWeight.SemiBold)
                        Text("Turn it off without deleting it", color = Color.Gray, fontSize = 12.sp)
                    }
                    // Only the saved active flag changes here; the group and its course list stay
                    // as they are.
                    Switch(checked = active, onCheckedChange = { active = it })
                }
                Text("Events · select at least two", color = Color.LightGray, fontWeight = FontWeight.SemiBold)
                // With fewer than two selectable courses no list is shown, and savedIds cannot
                // reach two, so Save stays disabled.
                if (sortedCourses.size < 2) {
                    Text("Create at least two ongoing/upcoming courses first.", color = Color.Gray)
                } else {
                    sortedCourses.forEach { course ->
                        Card(
                            modifier = Modifier.fillMaxWidth().clickable {
                                // A tap anywhere on the card toggles the course. Assigning a new
                                // set, instead of changing the old one, is what makes Compose see
                                // the change and redraw.
                                selectedIds = if (course.id in selectedIds) selectedIds - course.id else selectedIds + course.id
                            },
                            shape = RoundedCornerShape(14.dp),
                            colors = CardDefaults.cardColors(containerColor = surfaceDark)
                        ) {
                            Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The checkbox sets membership from its own checked value instead
                                // of flipping it, so it agrees with the card tap that shares the
                                // same state.
                                Checkbox(checked = course.id in selectedIds, onCheckedChange = { checked -> selectedIds = if (checked) selectedIds + course.id else selectedIds - course.id })
                                Column(Modifier.weight(1f)) {
                                    Text(course.name, color = Color.White, fontWeight = FontWeight.SemiBold)
                                    // The subtitle shows the level, or the event type label if the
                                    // level is blank. The date is the next occurrence's date, or
                                    // the stored startDate when there is no next occurrence.
                                    Text("${course.level.ifBlank { course.eventType.label }} · ${nextCourseOccurrence(course)?.toLocalDate() ?: course.startDate} · ${course.startTime}", color = Color.Gray, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
                // The hint appears only at exactly one counted course; at zero the section heading
                // already says to pick two.
                if (savedIds.size == 1) Text("Select one more course to create the combined signup.", color = accentSoft, fontSize = 12.sp)
            }
        },
        confirmButton = {
            Button(
                enabled = name.isNotBlank() && savedIds.size >= 2,
                onClick = {
                    onSave(SignupGroup(
                        id = initial?.id ?: UUID.randomUUID().toString(),
                        name = name.trim(),
                        intro = intro.trim(),
                        courseIds = savedIds,
                        selectionMode = if (multiple) SignupGroupSelectionMode.Multiple else SignupGroupSelectionMode.Single,
                        active = active,
                        updatedAt = System.currentTimeMillis()
                    ))
                }
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/**
 * Shows one saved group and does no editing itself. The parent supplies the QR, edit and delete
 * actions.
 */
@Composable
fun SignupGroupCard(group: SignupGroup, courses: List<Course>, onQr: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    // Courses appear in the group's saved courseIds order. Ids with no matching course are skipped
    // without notice, and archived courses are still shown here, unlike in the form dialog. Each
    // id searches the whole course list.
    val groupCourses = group.courseIds.mapNotNull { id -> courses.firstOrNull { it.id == id } }
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = surfaceDark)) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(group.name, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    // The count uses the resolved courses, so it can be lower than courseIds.size
                    // after a course has been removed. A paused group is labeled and shown in
                    // gray.
                    Text("${groupCourses.size} events · ${group.selectionMode.label}${if (!group.active) " · Paused" else ""}", color = if (group.active) accentSoft else Color.Gray, fontSize = 12.sp)
                }
                // The QR action is disabled while the group is paused; edit and delete stay
                // available.
                IconButton(onClick = onQr, enabled = group.active) { Icon(Icons.Default.QrCode2, contentDescription = "QR code", tint = accentSoft) }
                IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "Edit", tint = Color.White) }
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "Delete", tint = Color(0xFFEF5350)) }
            }
            Spacer(Modifier.height(6.dp))
            // Unlike the form dialog, each line shows the stored startDate, not the next
            // occurrence.
            groupCourses.forEach { Text("• ${it.name} · ${it.startDate} ${it.startTime}", color = Color.LightGray, fontSize = 13.sp) }
        }
    }
}
