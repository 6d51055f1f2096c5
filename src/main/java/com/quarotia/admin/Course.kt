/*
 * Models one course or event as an immutable record, with schedule fields held as strings, prices
 * held as Int and flags for which payment methods apply, giving defaults for every optional field.
 */
package com.quarotia.admin

import java.util.UUID

/**
 * Each construction without an id gets a fresh random UUID string and an updatedAt of the current
 * clock time, while copy() keeps both unless they are passed; fullCoursePriceSek defaults to the
 * priceSek given, so priceSek = 900 yields 900 for both.
 */
data class Course(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val eventType: EventType = EventType.Classes,
    val danceStyle: String,
    val level: String,
    val startDate: String,
    val dayOfWeek: String,
    val startTime: String,
    val endTime: String,
    val practiceEndTime: String = "",
    val location: String,
    val totalClasses: Int = 6,
    val classesHeld: Int = 0,
    val priceSek: Int = 0,
    val fullCoursePriceSek: Int = priceSek,
    val halfCoursePriceSek: Int = 0,
    val couplePriceSek: Int = 0,
    val customClassPriceSek: Int = 150,
    val dropInPriceSek: Int = 175,
    val capacity: Int = 0,
    val allowCash: Boolean = true,
    val allowSwish: Boolean = true,
    val allowRevolut: Boolean = true,
    val swishNumber: String = "0701234567",
    val revolutRecipient: String = "",
    val active: Boolean = true,
    val signupTitle: String = "Join this Dance Juice event",
    val signupIntro: String = "Fill in the form below to reserve your place.",
    val confirmationMessage: String = "Thanks for signing up! Your place has been registered in the Dance Juice app.",
    val eventImageUrl: String = "",
    val facebookEventUrl: String = "",
    val updatedAt: Long = System.currentTimeMillis()
)
