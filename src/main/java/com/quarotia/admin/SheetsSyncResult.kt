/*
 * Reports a sync's success and message, plus optional fetched record lists and sets of deleted
 * record IDs.
 */
package com.quarotia.admin

/**
 * Null lists, the default, stay distinct from empty lists.
 */
data class SheetsSyncResult(
    val success: Boolean,
    val message: String,
    val courses: List<Course>? = null,
    val registrations: List<Registration>? = null,
    val classLogs: List<ClassLog>? = null,
    val classResponses: List<ClassResponse>? = null,
    val signupGroups: List<SignupGroup>? = null,
    val deletedCourseIds: Set<String> = emptySet(),
    val deletedRegistrationIds: Set<String> = emptySet(),
    val deletedClassLogIds: Set<String> = emptySet(),
    val deletedSignupGroupIds: Set<String> = emptySet(),
)
