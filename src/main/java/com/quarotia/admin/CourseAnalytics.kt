/*
 * Per-course totals for registrations, dance roles, payments in SEK, and per-class attendance and
 * weekly signup series.
 */
package com.quarotia.admin

data class CourseAnalytics(
    val registered: Int,
    val leaders: Int,
    val followers: Int,
    val both: Int,
    val paid: Int,
    val unpaid: Int,
    val receivedSek: Int,
    val expectedSek: Int,
    val outstandingSek: Int,
    val attendanceByClass: List<Int>,
    val signupByWeek: List<Int>,
)
