/*
 * Records one registration's intent and check-in for a numbered course lesson, defaulting to
 * undecided and not checked in.
 */
package com.quarotia.admin

data class ClassResponse(
    val id: String,
    val registrationId: String,
    val courseId: String,
    val lessonNumber: Int,
    val classDate: String = "",
    val intent: ClassIntent = ClassIntent.Undecided,
    val checkedIn: Boolean = false,
    val updatedAt: Long = 0L,
)
