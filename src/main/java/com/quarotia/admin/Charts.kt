/*
 * Draws the admin dashboard's summary cards and charts with Jetpack Compose. Each public chart
 * wraps its body in ChartCard, which adds the shared dark card and bold title, then paints on a
 * Canvas or builds bars from Rows. Every chart floors its divisor at 1 so that empty or all-zero
 * input draws nothing tall instead of dividing by zero. Colours such as surfaceDark, accentSoft,
 * green, amber, red and surfaceAlt are referenced here but defined elsewhere.
 */
package com.quarotia.admin

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows one label over one large value on a rounded card whose background is the accent colour;
 * the label is drawn at 68% white so the value stands out.
 */
@Composable
fun MetricCard(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    accent: Color = surfaceDark
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(accent)
    ) {
        Column(
            modifier = Modifier.padding(15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(label, color = Color.White.copy(alpha = .68f), fontSize = 12.sp)
            Text(
                value,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 20.sp
            )
        }
    }
}

@Composable
fun AttendanceChart(
    values: List<Int>,
    modifier: Modifier = Modifier
) {
    ChartCard("Attendance by class", modifier) {
        // Floored at 1, so an empty or all-zero list gives max 1 and every bar height below stays
        // finite.
        val max = values.maxOrNull()?.coerceAtLeast(1) ?: 1
        Canvas(Modifier.fillMaxWidth().height(142.dp)) {
            val gap = 10.dp.toPx()
            val count = values.size.coerceAtLeast(1)
            // Bars share the width left after the gaps; for example 300px wide, 4 values and a
            // 30px gap give (300 - 90) / 4 = 52.5px. Many values are floored at 2px, so the bars
            // can then run past the right edge.
            val width = ((size.width - gap * (count - 1)) / count).coerceAtLeast(2f)
            drawLine(
                color = Color.White.copy(alpha = .12f),
                start = Offset(0f, size.height - 2f),
                end = Offset(size.width, size.height - 2f),
                strokeWidth = 2f
            )
            values.forEachIndexed { i, value ->
                val barHeight = if (value == 0) 3f else {
                    // Bars scale into the height minus 18px of headroom, so the largest value
                    // stops 18px below the top.
                    value.toFloat() / max * (size.height - 18f)
                }
                val left = i * (width + gap)
                drawRoundRect(
                    color = if (value == 0) accent.copy(alpha = .22f) else accent,
                    topLeft = Offset(left, size.height - barHeight),
                    size = Size(width, barHeight)
                )
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.SpaceAround,
            Alignment.Top
        ) {
            // Labels are 1-based and spread with SpaceAround, so they line up with the bars only
            // roughly.
            values.indices.forEach {
                Text("${it + 1}", color = Color.Gray, fontSize = 10.sp)
            }
        }
    }
}

@Composable
fun SignupChart(
    values: List<Int>,
    modifier: Modifier = Modifier
) {
    ChartCard("Signup trend", modifier) {
        val max = values.maxOrNull()?.coerceAtLeast(1) ?: 1
        Canvas(Modifier.fillMaxWidth().height(110.dp)) {
            // One or zero values would divide by zero; the lone point sits at x = 0 either way.
            // For 5 values on 400px the step is 100, putting points at 0, 100 … 400.
            val stepX = if (values.size <= 1) size.width else size.width / (values.size - 1)
            var previous: Offset? = null
            values.forEachIndexed { i, value ->
                val point = Offset(
                    i * stepX,
                    size.height - 8f - value.toFloat() / max * (size.height - 20f)
                )
                // A segment joins each point to the previous one, so the first point gets only a
                // dot.
                previous?.let {
                    drawLine(accentSoft, it, point, strokeWidth = 5f)
                }
                drawCircle(accentSoft, radius = 6f, center = point)
                previous = point
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.SpaceBetween,
            Alignment.Top
        ) {
            values.indices.forEach {
                Text("W${it + 1}", color = Color.Gray, fontSize = 10.sp)
            }
        }
    }
}

@Composable
fun RoleBalanceChart(
    leaders: Int,
    followers: Int,
    both: Int,
    modifier: Modifier = Modifier
) {
    ChartCard("Role balance", modifier) {
        // Floored at 1 so each bar's fraction is finite; all zeros gives three empty bars.
        val total = (leaders + followers + both).coerceAtLeast(1)
        BalanceBar(
            label = "Leaders",
            value = leaders,
            total = total,
            color = accentSoft
        )
        BalanceBar(
            label = "Followers",
            value = followers,
            total = total,
            color = green
        )
        BalanceBar(
            label = "Both",
            value = both,
            total = total,
            color = amber
        )
    }
}

@Composable
fun MoneyChart(
    received: Int,
    outstanding: Int,
    modifier: Modifier = Modifier
) {
    ChartCard("Course money", modifier) {
        // Floored at 1 so the sweep stays finite; 300 received and 100 outstanding give total 400
        // and a 270° arc.
        val total = (received + outstanding).coerceAtLeast(1)
        Canvas(Modifier.fillMaxWidth().height(90.dp)) {
            val stroke = 18.dp.toPx()
            // The ring's radius is 38% of the smaller side, centred 22% across so it leaves room
            // on the right.
            val radius = size.minDimension * .38f
            val center = Offset(size.width * .22f, size.height / 2f)
            // The arc's bounding square shares the ring's centre and radius, so the arc lies
            // exactly over the grey track.
            val topLeft = Offset(center.x - radius, center.y - radius)
            val arcSize = Size(radius * 2f, radius * 2f)
            drawCircle(surfaceAlt, radius, center, style = Stroke(stroke))
            // Nothing received leaves only the track showing.
            if (received > 0) {
                drawArc(
                    color = green,
                    startAngle = -90f,
                    sweepAngle = 360f * received / total,
                    false,
                    topLeft,
                    arcSize,
                    style = Stroke(stroke)
                )
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.spacedBy(10.dp),
            Alignment.Top
        ) {
            LegendValue(
                "Received",
                "$received SEK",
                green,
                Modifier.weight(1f)
            )
            LegendValue(
                "Outstanding",
                "$outstanding SEK",
                red,
                Modifier.weight(1f)
            )
        }
    }
}

/**
 * Gives every chart the same dark rounded card, with the title and a 12dp gap above the chart's
 * own content, which stacks vertically inside the Column.
 */
@Composable
private fun ChartCard(
    title: String,
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier,
        RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(surfaceDark)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, color = Color.White, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}

/**
 * Lays out a label, a track filled to value / total of its width, and the number, with the row
 * split in weights 0.9 : 1.5 : 0.35. With 6 of 20 the fill covers 30% of the track. The trailing
 * spacer is emitted into the caller's column and separates consecutive bars.
 */
@Composable
private fun BalanceBar(
    label: String,
    value: Int,
    total: Int,
    color: Color
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            color = Color.LightGray,
            fontSize = 12.sp,
            modifier = Modifier.weight(.9f)
        )
        Row(
            Modifier
                .weight(1.5f)
                .height(9.dp)
                .background(surfaceAlt, RoundedCornerShape(8.dp)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Spacer(
                Modifier
                    .fillMaxWidth(value.toFloat() / total)
                    .height(9.dp)
                    .background(color, RoundedCornerShape(8.dp))
            )
        }
        Text(
            "$value",
            color = color,
            fontSize = 12.sp,
            modifier = Modifier.weight(.35f)
        )
    }
    Spacer(Modifier.height(10.dp))
}

/**
 * Stacks a label, prefixed by a marker character in the series colour, above its value in white.
 */
@Composable
private fun LegendValue(
    label: String,
    value: String,
    color: Color,
    modifier: Modifier
) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("\u25cf $label", color = color, fontSize = 11.sp)
        Text(value, color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}
