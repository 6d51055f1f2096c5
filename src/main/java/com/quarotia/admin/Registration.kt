/*
 * Holds one person's signup for a course as a record of read-only properties: contact details,
 * role and chosen class dates, money fields in whole kronor, enrollment and payment states,
 * attended classes and referral codes. Only courseId and name lack defaults, so they are required;
 * changes are made by copying the record.
 */
package com.quarotia.admin

import java.util.UUID

/**
 * The id, createdAt and updatedAt defaults are evaluated only when a constructor call omits them.
 * copy() reuses the current values, so it keeps the old updatedAt unless a new one is passed. The
 * two timestamps are read separately, so they can differ by a millisecond.
 */
data class Registration(
    val id: String = UUID.randomUUID().toString(),
    val courseId: String,
    val name: String,
    val phone: String = "",
    val email: String = "",
    val facebookName: String = "",
    val messengerGroup: Boolean = false,
    val role: DanceRole = DanceRole.NotSet,
    val experience: String = "",
    val notes: String = "",
    val signupType: String = "",
    val signupLabel: String = "",
    val amountDueSek: Int = 0,
    val paymentMethod: String = "",
    val selectedClassDates: List<String> = emptyList(),
    val partnerName: String = "",
    val enrollmentStatus: EnrollmentStatus = EnrollmentStatus.Pending,
    val paymentStatus: PaymentStatus = PaymentStatus.Unpaid,
    val amountPaidSek: Int = 0,
    val attendedClasses: Set<Int> = emptySet(),
    val consent: Boolean = true,
    val personalReferralCode: String = "",
    val referredByCode: String = "",
    val discountSek: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
