/*
 * One class session's notes, tied to a course and lesson number, with timestamps.
 */
package com.quarotia.admin

import java.util.UUID

data class ClassLog(
    val id: String = UUID.randomUUID().toString(),
    val courseId: String,
    val lessonNumber: Int,
    val classDate: String,
    val notes: String,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
