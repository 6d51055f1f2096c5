/*
 * Builds per-course statistics from registrations, works out weekly lesson start and end times
 * from a course's text date and time fields, sorts courses into archive, upcoming and ongoing, and
 * counts the replies for one class. Lesson times come only from courseOccurrenceStart and
 * courseOccurrenceEnd, which nextCourseOccurrence and courseBucket both call.
 * sortedCurrentAndFuture drops archived courses and orders the rest by their next lesson.
 */
package com.quarotia.admin

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

fun analyticsFor(course: Course, registrations: List<Registration>): CourseAnalytics {
    val cohort = registrations.filter { it.courseId == course.id }
    // Negative paid amounts count as zero.
    val collected = cohort.sumOf { it.amountPaidSek.coerceAtLeast(0) }
    // Each registration expects the first positive value among amountDueSek, fullCoursePriceSek
    // and priceSek, or zero; for example amountDue 0 and fullCoursePrice 1200 gives 1200.
    val expected = cohort.sumOf {
        it.amountDueSek.takeIf { amount -> amount > 0 }
            ?: course.fullCoursePriceSek.takeIf { amount -> amount > 0 }
            ?: course.priceSek.coerceAtLeast(0)
    }
    // Entry i counts lesson i+1, and a course with zero or negative totalClasses still gets one
    // entry.
    val attendance = (1..course.totalClasses.coerceAtLeast(1)).map { lesson ->
        cohort.count { registration -> lesson in registration.attendedClasses }
    }
    // Signups per week since the first registration; later weeks land in the last bucket.
    val signupsByWeek = MutableList(6) { 0 }
    if (cohort.isNotEmpty()) {
        val start = cohort.minOf { it.createdAt }
        cohort.forEach { registration ->
            val weekIndex = (((registration.createdAt - start).coerceAtLeast(0L) / (7L * 24 * 60 * 60 * 1000)).toInt())
                .coerceIn(0, signupsByWeek.lastIndex)
            signupsByWeek[weekIndex] += 1
        }
    }
    return CourseAnalytics(
        cohort.size,
        cohort.count { it.role == DanceRole.Leader },
        cohort.count { it.role == DanceRole.Follower },
        cohort.count { it.role == DanceRole.Both },
        cohort.count { it.paymentStatus == PaymentStatus.Paid || it.paymentStatus == PaymentStatus.Waived },
        cohort.count { it.paymentStatus == PaymentStatus.Unpaid || it.paymentStatus == PaymentStatus.Partial },
        collected,
        expected,
        (expected - collected).coerceAtLeast(0),
        attendance,
        signupsByWeek,
    )
}

/**
 * Blank or malformed dates give null, which makes the occurrence functions return null.
 */
private fun parseDate(value: String): LocalDate? =
    runCatching { LocalDate.parse(value.trim()) }.getOrNull()

/**
 * The pattern "H:mm" accepts "9:30" and "19:30". If parsing fails, the fallback is read in ISO
 * form, and midnight is used if that fails too.
 */
private fun parseTime(value: String, fallback: String = "00:00"): LocalTime =
    runCatching { LocalTime.parse(value.trim(), DateTimeFormatter.ofPattern("H:mm")) }
        .getOrElse { runCatching { LocalTime.parse(fallback) }.getOrDefault(LocalTime.MIDNIGHT) }

fun courseOccurrenceStart(course: Course, lessonIndex: Int): LocalDateTime? {
    val firstDate = parseDate(course.startDate) ?: return null
    // lessonIndex starts at zero, so lesson n is n weeks after the start date.
    val date = firstDate.plusWeeks(lessonIndex.toLong())
    return LocalDateTime.of(date, parseTime(course.startTime))
}

fun courseOccurrenceEnd(course: Course, lessonIndex: Int): LocalDateTime? {
    val start = courseOccurrenceStart(course, lessonIndex) ?: return null
    if (course.endTime.isBlank()) return start.plusMinutes(90)
    val end = LocalDateTime.of(
        start.toLocalDate(),
        parseTime(course.endTime, course.startTime.ifBlank { "00:00" }),
    )
    // An end at or before the start moves to the next day, so 22:00 to 01:00 ends at 01:00 the
    // following day.
    return if (!end.isAfter(start)) end.plusDays(1) else end
}

fun nextCourseOccurrence(course: Course, now: LocalDateTime = LocalDateTime.now()): LocalDateTime? =
    (0 until course.totalClasses.coerceAtLeast(1)).firstNotNullOfOrNull { lessonIndex ->
        val start = courseOccurrenceStart(course, lessonIndex) ?: return@firstNotNullOfOrNull null
        val end = courseOccurrenceEnd(course, lessonIndex) ?: start.plusMinutes(90)
        // A lesson still in progress counts, because only lessons that have already ended are
        // skipped.
        start.takeUnless { end.isBefore(now) }
    }

fun courseBucket(course: Course, now: LocalDateTime = LocalDateTime.now()): CourseBucket {
    if (!course.active) return CourseBucket.Archive
    // A course whose start date cannot be read counts as upcoming.
    val start = courseOccurrenceStart(course, 0) ?: return CourseBucket.Upcoming
    val finalIndex = (course.totalClasses - 1).coerceAtLeast(0)
    val finalEnd = courseOccurrenceEnd(course, finalIndex)
        ?: start.plusWeeks(finalIndex.toLong()).plusMinutes(90)
    // A course is archived once its last lesson has ended or classesHeld reaches totalClasses.
    if (finalEnd.isBefore(now) || course.classesHeld >= course.totalClasses) {
        return CourseBucket.Archive
    }
    return if (start.isAfter(now)) CourseBucket.Upcoming else CourseBucket.Ongoing
}

fun sortedCurrentAndFuture(courses: List<Course>): List<Course> =
    courses.filter { courseBucket(it) != CourseBucket.Archive }.sortedWith(
        compareBy<Course> { nextCourseOccurrence(it) ?: LocalDateTime.MAX }
            .thenBy { it.name.lowercase() }
    )

fun classResponseSummary(
    courseId: String,
    lessonNumber: Int,
    responses: List<ClassResponse>,
    registrations: List<Registration>,
): ClassResponseSummary {
    val classResponses = responses.filter { it.courseId == courseId && it.lessonNumber == lessonNumber }
    val registrationsById = registrations.associateBy { it.id }
    // A checked-in reply counts toward the role tallies even if its intent is NotComing. A reply
    // whose registration id is unknown counts toward no role.
    val active = classResponses.filter { it.intent == ClassIntent.Coming || it.checkedIn }
    return ClassResponseSummary(
        classResponses.count { it.intent == ClassIntent.Coming },
        classResponses.count { it.intent == ClassIntent.NotComing },
        classResponses.count { it.intent == ClassIntent.Undecided },
        classResponses.count { it.checkedIn },
        active.count { registrationsById[it.registrationId]?.role == DanceRole.Leader },
        active.count { registrationsById[it.registrationId]?.role == DanceRole.Follower },
        active.count { registrationsById[it.registrationId]?.role == DanceRole.Both },
    )
}
