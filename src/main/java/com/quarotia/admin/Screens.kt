package com.quarotia.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.time.format.DateTimeFormatter
import java.util.Date

@Composable
internal fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

@Composable
internal fun ScreenTitle(text: String) {
    Text(text, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 24.sp)
}

@Composable
internal fun CourseRow(course: Course, detail: String, onClick: () -> Unit, trailing: @Composable () -> Unit = {}) {
    Card(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceDark)
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(course.name, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Text(detail, color = Color.Gray, fontSize = 12.sp)
            }
            trailing()
        }
    }
}

internal fun nextClassText(course: Course): String =
    nextCourseOccurrence(course)?.let { "Next class ${it.format(DateTimeFormatter.ofPattern("EEE d MMM · HH:mm"))}" }
        ?: course.startDate

/** The four charts in the order chosen on this phone. */
@Composable
internal fun StatisticsCharts(order: List<String>, analytics: CourseAnalytics) {
    order.forEach { graph ->
        when (graph) {
            "attendance" -> AttendanceChart(analytics.attendanceByClass, Modifier.fillMaxWidth())
            "roles" -> RoleBalanceChart(analytics.leaders, analytics.followers, analytics.both, Modifier.fillMaxWidth())
            "money" -> MoneyChart(analytics.receivedSek, analytics.outstandingSek, Modifier.fillMaxWidth())
            "signups" -> SignupChart(analytics.signupByWeek, Modifier.fillMaxWidth())
        }
    }
}

@Composable
fun DashboardScreen(controller: AppController, onCourseSelected: (String) -> Unit, onNavigate: (AppScreen) -> Unit) {
    val current = sortedCurrentAndFuture(controller.courses)
    ScreenColumn {
        ScreenTitle("QuaroTia Admin")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { onNavigate(AppScreen.Courses) }, content = coursesLabel)
            OutlinedButton(onClick = { onNavigate(AppScreen.Students) }, content = studentsLabel)
            OutlinedButton(onClick = { controller.syncNow() }, enabled = !controller.syncing, content = syncLabel)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MetricCard("Active events", current.size.toString(), Modifier.weight(1f))
            MetricCard("Students", controller.registrations.size.toString(), Modifier.weight(1f))
            MetricCard(
                "Unpaid",
                controller.registrations.count { it.paymentStatus == PaymentStatus.Unpaid || it.paymentStatus == PaymentStatus.Partial }.toString(),
                Modifier.weight(1f)
            )
        }
        if (current.isEmpty()) {
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceDark), content = emptyEventsMessage)
        }
        current.forEach { course -> CourseRow(course, nextClassText(course), onClick = { onCourseSelected(course.id) }) }
    }
}

@Composable
fun StudentsScreen(controller: AppController) {
    ScreenColumn {
        ScreenTitle("Students")
        if (controller.registrations.isEmpty()) {
            Text("No students yet. Signups arrive when the app syncs.", color = Color.LightGray)
        }
        controller.registrations.forEach { registration ->
            val course = controller.courses.firstOrNull { it.id == registration.courseId }
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = surfaceDark)) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(registration.name, color = Color.White, fontWeight = FontWeight.Bold)
                    Text("${course?.name ?: "Unknown course"} · ${registration.role.label}", color = Color.LightGray, fontSize = 13.sp)
                    Text(
                        "${registration.enrollmentStatus.label} · ${registration.paymentStatus.label} · ${registration.amountPaidSek} kr",
                        color = accentSoft,
                        fontSize = 13.sp
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        if (registration.enrollmentStatus != EnrollmentStatus.Approved) {
                            Button(onClick = { controller.setEnrollmentStatus(registration.id, EnrollmentStatus.Approved) }) { approveLabel() }
                        }
                        (EnrollmentStatus.entries - EnrollmentStatus.Approved - registration.enrollmentStatus).forEach { status ->
                            TextButton(onClick = { controller.setEnrollmentStatus(registration.id, status) }) { Text(status.label) }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The amount due is counted as analyticsFor counts it for the course.
                        val due = course?.let { analyticsFor(it, listOf(registration)).expectedSek } ?: registration.amountDueSek
                        OutlinedButton(onClick = { controller.markPayment(registration.id, PaymentStatus.Paid, due) }) { paidLabel() }
                        TextButton(onClick = { controller.deleteRegistration(registration.id) }) { removeLabel() }
                    }
                }
            }
        }
    }
}

/** Adds lists index by index; a shorter list counts as zeros past its end. */
private fun List<List<Int>>.sumByIndex(): List<Int> =
    List(maxOfOrNull { it.size } ?: 0) { index -> sumOf { it.getOrElse(index) { 0 } } }

@Composable
fun GlobalStatisticsScreen(controller: AppController, onCourseSelected: (String) -> Unit) {
    var arranging by remember { mutableStateOf(false) }
    val perCourse = controller.courses.map { it to analyticsFor(it, controller.registrations) }
    val all = perCourse.map { it.second }
    val total = CourseAnalytics(
        all.sumOf { it.registered }, all.sumOf { it.leaders }, all.sumOf { it.followers }, all.sumOf { it.both },
        all.sumOf { it.paid }, all.sumOf { it.unpaid }, all.sumOf { it.receivedSek }, all.sumOf { it.expectedSek },
        all.sumOf { it.outstandingSek }, all.map { it.attendanceByClass }.sumByIndex(), all.map { it.signupByWeek }.sumByIndex(),
    )
    ScreenColumn {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { ScreenTitle("Statistics") }
            OutlinedButton(onClick = { arranging = true }) { Text("Arrange") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MetricCard("Students", total.registered.toString(), Modifier.weight(1f))
            MetricCard("Received", "${total.receivedSek} kr", Modifier.weight(1f))
            MetricCard("Outstanding", "${total.outstandingSek} kr", Modifier.weight(1f))
        }
        StatisticsCharts(controller.statisticsOrder, total)
        perCourse.forEach { (course, analytics) ->
            CourseRow(
                course,
                "${analytics.registered} students · ${analytics.paid} paid · ${analytics.receivedSek} of ${analytics.expectedSek} kr",
                onClick = { onCourseSelected(course.id) }
            )
        }
    }
    if (arranging) ArrangeStatisticsDialog(controller.statisticsOrder, controller::moveStatisticsGraph) { arranging = false }
}

@Composable
fun SettingsScreen(controller: AppController) {
    val config = controller.sheetsConfig
    // The fields follow the stored connection when it changes elsewhere, such as after pairing.
    var webAppUrl by remember(config.webAppUrl) { mutableStateOf(config.webAppUrl) }
    var apiToken by remember(config.apiToken) { mutableStateOf(config.apiToken) }
    var adminEmail by remember(config.adminEmail) { mutableStateOf(config.adminEmail) }
    var pairing by remember { mutableStateOf(false) }
    ScreenColumn {
        ScreenTitle("Settings")
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceDark)) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Google Sheets connection", color = Color.White, fontWeight = FontWeight.Bold)
                OutlinedTextField(webAppUrl, { webAppUrl = it }, Modifier.fillMaxWidth(), label = webAppUrlLabel, singleLine = true)
                OutlinedTextField(apiToken, { apiToken = it }, Modifier.fillMaxWidth(), label = apiTokenLabel, singleLine = true)
                OutlinedTextField(adminEmail, { adminEmail = it }, Modifier.fillMaxWidth(), label = adminEmailLabel, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { controller.saveSheetsConfig(config.copy(webAppUrl = webAppUrl.trim(), apiToken = apiToken.trim(), adminEmail = adminEmail.trim())) },
                        content = saveSignupButton
                    )
                    OutlinedButton(onClick = { controller.syncNow() }, enabled = !controller.syncing, content = syncNowButton)
                }
                Text(config.lastSyncMessage, color = accentSoft, fontSize = 13.sp)
                Text(
                    if (config.lastSyncAt > 0) "Last sync ${DateFormat.getDateTimeInstance().format(Date(config.lastSyncAt))}" else "Never synced",
                    color = Color.Gray,
                    fontSize = 12.sp
                )
                OutlinedButton(onClick = { pairing = true }, content = pairPhoneButton)
            }
        }
        OutlinedButton(onClick = { controller.freshStartKeepCurrentCourses() }, content = clearOldDataButton)
        AdminEnhancements(controller)
    }
    if (pairing) AdminPairingQrDialog(config) { pairing = false }
}
