/*
 * Compose pieces for the admin statistics screen: a dialog for reordering statistic sections with
 * arrow buttons, and a card that sums up responses for one expected class. The dialog keeps no
 * order of its own. It draws the list it is given and reports each arrow press to onMove as the
 * section key plus -1 or 1. The caller must apply the move and pass the new list back before the
 * rows change.
 */
package com.quarotia.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Turns section keys into titles. A key that is not listed here is shown as the raw key.
 */
private val graphLabels = mapOf(
    "attendance" to "Attendance by class",
    "roles" to "Leader / follower balance",
    "money" to "Course money",
    "signups" to "Signup trend",
)

/**
 * Both the Done button and dismissing the dialog only call onDismiss, so every move already sent
 * through onMove stays in place and there is no cancel.
 */
@Composable
fun ArrangeStatisticsDialog(
    order: List<String>,
    onMove: (String, Int) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        title = { Text("Arrange Statistics") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Use the arrows to choose the order used on this phone.", color = Color.Gray, fontSize = 13.sp)
                // The row index sets which arrows work: the first row cannot move up and the last
                // cannot move down. With four sections, index 0 disables Up and index 3 disables
                // Down. A single section disables both.
                order.forEachIndexed { index, section ->
                    Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = surfaceAlt)) {
                        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Weight 1f lets the title take the free width, which pushes the two
                            // arrows to the right edge.
                            Text(graphLabels[section] ?: section, color = Color.White, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            IconButton(onClick = { onMove(section, -1) }, enabled = index > 0) { Icon(Icons.Default.KeyboardArrowUp, "Up") }
                            IconButton(onClick = { onMove(section, 1) }, enabled = index < order.lastIndex) { Icon(Icons.Default.KeyboardArrowDown, "Down") }
                        }
                    }
                }
            }
        },
    )
}

/**
 * lessonNumber is used only in the heading. All counts come from summary.
 */
@Composable
fun ClassResponseSummaryCard(lessonNumber: Int, summary: ClassResponseSummary, modifier: Modifier = Modifier) {
    Card(modifier = modifier, shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = surfaceDark)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Expected class $lessonNumber", color = Color.White, fontWeight = FontWeight.Bold)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                SmallResponse("Coming", summary.coming, green)
                SmallResponse("Not coming", summary.notComing, red)
                SmallResponse("Checked in", summary.checkedIn, amber)
            }
            // This spacer has no height, but spacedBy adds 10.dp on each side of it, leaving 20.dp
            // between the counts row and the chart.
            Spacer(Modifier.width(1.dp))
            RoleBalanceChart(summary.leaders, summary.followers, summary.both, Modifier.fillMaxWidth())
        }
    }
}

/**
 * Shows one count in its colour, in large bold type above a small grey label.
 */
@Composable
private fun SmallResponse(label: String, value: Int, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value.toString(), color = color, fontSize = 20.sp, fontWeight = FontWeight.Black)
        Text(label, color = Color.LightGray, fontSize = 11.sp)
    }
}
