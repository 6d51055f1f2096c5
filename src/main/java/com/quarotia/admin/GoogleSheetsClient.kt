/*
 * Sends the local courses, registrations, class logs, signup groups and deleted-id sets to a
 * remote bridge as one JSON POST, then turns the bridge's JSON reply into a SheetsSyncResult. sync
 * checks the config and builds an inner payload with the per-entity toJson extensions. It wraps
 * that payload with the web app URL and token, posts it, and maps each returned array back through
 * the matching FromJson reader. Those readers go through lenient helpers (string, int, long, bool,
 * stringList, intSet) that accept numbers, strings, nulls or missing keys and fall back to
 * defaults instead of throwing. Any exception inside the network and parse path becomes a failed
 * result carrying that exception's message.
 */
package com.quarotia.admin

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

// Syncs with the old Dance Juice Admin through the cloud bridge rather than with Google Sheets directly.
object GoogleSheetsClient {
    // The setting quarotia.bridgeUrl points runs at another bridge.
    private val CLOUD_BRIDGE_URL = System.getProperty("quarotia.bridgeUrl", "https://bridge-host.example/functions/v1/bridge-public")

    /**
     * The result's lists come from the bridge's reply, not from the arguments. classResponses is
     * only ever read back and is never sent.
     */
    fun sync(
        config: SheetsConfig,
        courses: List<Course>,
        registrations: List<Registration>,
        classLogs: List<ClassLog>,
        signupGroups: List<SignupGroup>,
        deletedCourseIds: Set<String>,
        deletedRegistrationIds: Set<String>,
        deletedClassLogIds: Set<String>,
        deletedSignupGroupIds: Set<String>
    ): SheetsSyncResult {
        // The URL is trimmed before the prefix check, so leading spaces pass but a plain http
        // address is refused. This early return happens before runCatching and opens no
        // connection.
        if (!config.webAppUrl.trim().startsWith("https://") || config.apiToken.isBlank()) {
            return SheetsSyncResult(false, "Connect the old Dance Juice Admin first")
        }
        // Everything from payload building to reply parsing runs inside runCatching. A JSON, I/O
        // or timeout error therefore reaches getOrElse below and becomes SheetsSyncResult(false,
        // message).
        return runCatching {
            val payload = JSONObject().apply {
                put("action", "sync")
                put("token", config.apiToken.trim())
                put("adminEmail", config.adminEmail.trim())
                put("freshStartVersion", 0)
                put("courses", jsonArray(courses.map { it.toJson() }))
                put("registrations", jsonArray(registrations.map { it.toJson() }))
                put("classLogs", jsonArray(classLogs.map { it.toJson() }))
                put("signupGroups", jsonArray(signupGroups.map { it.toJson() }))
                // Each deleted-id set is sorted so the payload order is the same on every run,
                // whatever order the Set iterates in.
                put("deletedCourseIds", jsonArray(deletedCourseIds.sorted()))
                put("deletedRegistrationIds", jsonArray(deletedRegistrationIds.sorted()))
                put("deletedClassLogIds", jsonArray(deletedClassLogIds.sorted()))
                put("deletedSignupGroupIds", jsonArray(deletedSignupGroupIds.sorted()))
            }
            // The bridge receives two levels: this outer object with action adminSync plus the
            // target URL and token, and the inner payload, whose own action is sync and which
            // carries the token again as "token".
            val wrapper = JSONObject().apply {
                put("action", "adminSync")
                put("webAppUrl", config.webAppUrl.trim())
                put("apiToken", config.apiToken.trim())
                put("payload", payload)
            }
            // CLOUD_BRIDGE_URL is read from the system property once, when the object is first
            // initialized. Changing the property after that does not redirect later calls.
            val connection = URL(CLOUD_BRIDGE_URL).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                // Both timeouts are in milliseconds (15 s to connect, 30 s to read). Exceeding one
                // throws, which becomes a failed result.
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                connection.doOutput = true
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("User-Agent", "QuaroTiaAdmin/0.4.0")
                // The body is written as UTF-8 bytes, and use closes the stream before
                // responseCode is requested.
                connection.outputStream.use { it.write(wrapper.toString().toByteArray(Charsets.UTF_8)) }
                val code = connection.responseCode
                // For a non-2xx status the body must come from errorStream, because inputStream
                // throws for error codes. errorStream can be null, and orEmpty turns that into "",
                // which the next check reports.
                val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
                // With an empty body there is nothing to parse. For example, HTTP 502 with no body
                // gives the message "…empty response (HTTP 502)".
                if (text.isBlank()) {
                    throw IllegalStateException("Dance Juice bridge returned an empty response (HTTP $code)")
                }
                // Text that is not a JSON object, such as an HTML error page, makes this
                // constructor throw. The parser's message then becomes the failure message.
                val json = JSONObject(text)
                // Success needs both a 2xx status and "ok": true. A 200 reply that lacks "ok"
                // counts as failure. The bridge's own message is preferred, and the HTTP code is
                // used only when that message is blank.
                if (code !in 200..299 || !json.optBoolean("ok", false)) {
                    throw IllegalStateException(
                        json.optString("message").ifBlank { "Dance Juice sync failed (HTTP $code)" }
                    )
                }
                // Arrays missing from the reply come back as empty lists and sets through the null
                // handling in toObjects and toStringSet.
                SheetsSyncResult(
                    success = true,
                    message = json.optString("message").ifBlank { "Old Dance Juice data merged" },
                    courses = json.optJSONArray("courses").toObjects { it.courseFromJson() },
                    registrations = json.optJSONArray("registrations").toObjects { it.registrationFromJson() },
                    classLogs = json.optJSONArray("classLogs").toObjects { it.classLogFromJson() },
                    classResponses = json.optJSONArray("classResponses").toObjects { it.classResponseFromJson() },
                    signupGroups = json.optJSONArray("signupGroups").toObjects { it.signupGroupFromJson() },
                    deletedCourseIds = json.optJSONArray("deletedCourseIds").toStringSet(),
                    deletedRegistrationIds = json.optJSONArray("deletedRegistrationIds").toStringSet(),
                    deletedClassLogIds = json.optJSONArray("deletedClassLogIds").toStringSet(),
                    deletedSignupGroupIds = json.optJSONArray("deletedSignupGroupIds").toStringSet()
                )
            } finally {
                // Runs whether parsing succeeded or threw, so the connection is released on both
                // paths.
                connection.disconnect()
            }
        }.getOrElse { error ->
            SheetsSyncResult(false, error.message ?: "Could not sync the old Dance Juice data")
        }
    }

    /**
     * Enum fields are sent by name. courseFromJson reads back the same keys, so the two must be
     * kept in step.
     */
    private fun Course.toJson() = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("eventType", eventType.name)
        put("danceStyle", danceStyle)
        put("level", level)
        put("startDate", startDate)
        put("dayOfWeek", dayOfWeek)
        put("startTime", startTime)
        put("endTime", endTime)
        put("practiceEndTime", practiceEndTime)
        put("location", location)
        put("totalClasses", totalClasses)
        put("classesHeld", classesHeld)
        put("priceSek", priceSek)
        put("fullCoursePriceSek", fullCoursePriceSek)
        put("halfCoursePriceSek", halfCoursePriceSek)
        put("couplePriceSek", couplePriceSek)
        put("customClassPriceSek", customClassPriceSek)
        put("dropInPriceSek", dropInPriceSek)
        put("capacity", capacity)
        put("allowCash", allowCash)
        put("allowSwish", allowSwish)
        put("allowRevolut", allowRevolut)
        put("swishNumber", swishNumber)
        put("revolutRecipient", revolutRecipient)
        put("active", active)
        put("signupTitle", signupTitle)
        put("signupIntro", signupIntro)
        put("confirmationMessage", confirmationMessage)
        put("eventImageUrl", eventImageUrl)
        put("facebookEventUrl", facebookEventUrl)
        put("updatedAt", updatedAt)
    }

    /**
     * role, enrollmentStatus and paymentStatus go out as enum names and are read back through each
     * enum's from function.
     */
    private fun Registration.toJson() = JSONObject().apply {
        put("id", id)
        put("courseId", courseId)
        put("name", name)
        put("phone", phone)
        put("email", email)
        put("facebookName", facebookName)
        put("messengerGroup", messengerGroup)
        put("role", role.name)
        put("experience", experience)
        put("notes", notes)
        put("signupType", signupType)
        put("signupLabel", signupLabel)
        put("amountDueSek", amountDueSek)
        put("paymentMethod", paymentMethod)
        put("selectedClassDates", jsonArray(selectedClassDates))
        put("partnerName", partnerName)
        put("enrollmentStatus", enrollmentStatus.name)
        put("paymentStatus", paymentStatus.name)
        put("amountPaidSek", amountPaidSek)
        // attendedClasses is sorted so the array order does not depend on the Set's iteration
        // order.
        put("attendedClasses", jsonArray(attendedClasses.sorted()))
        put("consent", consent)
        put("personalReferralCode", personalReferralCode)
        put("referredByCode", referredByCode)
        put("discountSek", discountSek)
        put("createdAt", createdAt)
        put("updatedAt", updatedAt)
    }

    private fun ClassLog.toJson() = JSONObject().apply {
        put("id", id)
        put("courseId", courseId)
        put("lessonNumber", lessonNumber)
        put("classDate", classDate)
        put("notes", notes)
        put("createdAt", createdAt)
        put("updatedAt", updatedAt)
    }

    private fun SignupGroup.toJson() = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("intro", intro)
        put("courseIds", jsonArray(courseIds))
        put("selectionMode", selectionMode.name)
        put("active", active)
        put("updatedAt", updatedAt)
    }

    /**
     * Missing or unparsable numbers take these defaults: totalClasses 6, customClassPriceSek 150,
     * dropInPriceSek 175, and 0 for the rest. fullCoursePriceSek falls back to priceSek, so
     * {"priceSek":1200} gives a full price of 1200. The payment flags and active default to true,
     * and blank signup texts are replaced by fixed wording.
     */
    private fun JSONObject.courseFromJson() = Course(
        id = string("id"),
        name = string("name"),
        eventType = EventType.from(string("eventType")),
        danceStyle = string("danceStyle"),
        level = string("level"),
        startDate = string("startDate"),
        dayOfWeek = string("dayOfWeek"),
        startTime = string("startTime"),
        endTime = string("endTime"),
        practiceEndTime = string("practiceEndTime"),
        location = string("location"),
        totalClasses = int("totalClasses", 6),
        classesHeld = int("classesHeld"),
        priceSek = int("priceSek"),
        fullCoursePriceSek = int("fullCoursePriceSek", int("priceSek")),
        halfCoursePriceSek = int("halfCoursePriceSek"),
        couplePriceSek = int("couplePriceSek"),
        customClassPriceSek = int("customClassPriceSek", 150),
        dropInPriceSek = int("dropInPriceSek", 175),
        capacity = int("capacity"),
        allowCash = bool("allowCash", true),
        allowSwish = bool("allowSwish", true),
        allowRevolut = bool("allowRevolut", true),
        swishNumber = string("swishNumber").normalizedSwish(),
        revolutRecipient = string("revolutRecipient"),
        active = bool("active", true),
        signupTitle = string("signupTitle").ifBlank { "Join this Dance Juice event" },
        signupIntro = string("signupIntro").ifBlank { "Fill in the form below to reserve your place." },
        confirmationMessage = string("confirmationMessage").ifBlank {
            "Thanks for signing up! Your place has been registered in the Dance Juice app."
        },
        eventImageUrl = string("eventImageUrl"),
        facebookEventUrl = string("facebookEventUrl"),
        updatedAt = long("updatedAt")
    )

    /**
     * messengerGroup defaults to false but consent defaults to true when the key is absent or JSON
     * null.
     */
    private fun JSONObject.registrationFromJson() = Registration(
        id = string("id"),
        courseId = string("courseId"),
        name = string("name"),
        phone = string("phone"),
        email = string("email"),
        facebookName = string("facebookName"),
        messengerGroup = bool("messengerGroup"),
        role = DanceRole.from(string("role")),
        experience = string("experience"),
        notes = string("notes"),
        signupType = string("signupType"),
        signupLabel = string("signupLabel"),
        amountDueSek = int("amountDueSek"),
        paymentMethod = string("paymentMethod"),
        selectedClassDates = stringList("selectedClassDates"),
        partnerName = string("partnerName"),
        enrollmentStatus = EnrollmentStatus.from(string("enrollmentStatus")),
        paymentStatus = PaymentStatus.from(string("paymentStatus")),
        amountPaidSek = int("amountPaidSek"),
        attendedClasses = intSet("attendedClasses"),
        consent = bool("consent", true),
        personalReferralCode = string("personalReferralCode"),
        referredByCode = string("referredByCode"),
        discountSek = int("discountSek"),
        createdAt = long("createdAt"),
        updatedAt = long("updatedAt")
    )

    private fun JSONObject.classLogFromJson() = ClassLog(
        id = string("id"),
        courseId = string("courseId"),
        lessonNumber = int("lessonNumber"),
        classDate = string("classDate"),
        notes = string("notes"),
        createdAt = long("createdAt"),
        updatedAt = long("updatedAt")
    )

    /**
     * Class responses are only decoded here; sync never serializes them.
     */
    private fun JSONObject.classResponseFromJson() = ClassResponse(
        id = string("id"),
        registrationId = string("registrationId"),
        courseId = string("courseId"),
        lessonNumber = int("lessonNumber"),
        classDate = string("classDate"),
        intent = ClassIntent.from(string("intent")),
        checkedIn = bool("checkedIn"),
        updatedAt = long("updatedAt")
    )

    private fun JSONObject.signupGroupFromJson() = SignupGroup(
        id = string("id"),
        name = string("name"),
        intro = string("intro"),
        courseIds = stringList("courseIds"),
        selectionMode = SignupGroupSelectionMode.from(string("selectionMode")),
        active = bool("active", true),
        updatedAt = long("updatedAt")
    )

    /**
     * isNull is checked first so that a JSON null gives empty text instead of the null value's
     * text form. Numbers come back as their text, trimmed.
     */
    private fun JSONObject.string(key: String): String =
        if (isNull(key)) "" else optString(key, "").trim()

    // Blank numbers and variants of the default number map to the default Swish number.
    private fun String.normalizedSwish(): String {
        // Only digit characters are compared, so the listed forms still match when written with
        // spaces or dashes. Input with no digits at all, such as a word, also maps to the default.
        // Any other input is returned trimmed, with its punctuation kept.
        val digits = filter(Char::isDigit)
        return when (digits) {
            "0701234567", "701234567" -> "0701234567"
            else -> if (digits.isEmpty()) "0701234567" else trim()
        }
    }

    /**
     * Fractions are truncated toward zero, so 12.9 and "12.9" both give 12. Strings are parsed as
     * doubles first, so "1e3" gives 1000. A JSON null, a missing key or non-numeric text gives the
     * fallback.
     */
    private fun JSONObject.int(key: String, fallback: Int = 0): Int =
        when (val value = opt(key)) {
            is Number -> value.toInt()
            is String -> value.toDoubleOrNull()?.toInt() ?: fallback
            else -> fallback
        }

    /**
     * Follows the same rules as int but keeps the long range, which the timestamp fields need.
     */
    private fun JSONObject.long(key: String, fallback: Long = 0L): Long =
        when (val value = opt(key)) {
            is Number -> value.toLong()
            is String -> value.toDoubleOrNull()?.toLong() ?: fallback
            else -> fallback
        }

    /**
     * Any nonzero number is true. Among strings, only "true" in any case or "1" is true, so "yes"
     * gives false rather than the fallback. Only a missing or non-scalar value uses the fallback.
     */
    private fun JSONObject.bool(key: String, fallback: Boolean = false): Boolean =
        when (val value = opt(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.equals("true", ignoreCase = true) || value == "1"
            else -> fallback
        }

    private fun JSONObject.stringList(key: String): List<String> =
        opt(key).toStringList()

    /**
     * Non-numeric entries are dropped, and duplicates collapse: ["2", 2, 2.7] gives {2}.
     */
    private fun JSONObject.intSet(key: String): Set<Int> =
        opt(key).anyToList().mapNotNull { value ->
            when (value) {
                is Number -> value.toInt()
                is String -> value.toDoubleOrNull()?.toInt()
                else -> null
            }
        }.toSet()

    /**
     * Entries are turned into text and trimmed, and empty ones are dropped, so [" a ", "", null]
     * gives ["a"].
     */
    private fun Any?.toStringList(): List<String> =
        anyToList().mapNotNull { value -> value?.toString()?.trim()?.takeIf { it.isNotEmpty() } }

    /**
     * Accepts a JSONArray, a Kotlin collection, text holding a JSON array, or comma-separated
     * text. "[1,2]" gives [1, 2]. "a, b,,c" is not valid JSON, so it is split into [a, b, c]. Any
     * other single value becomes a one-element list.
     */
    private fun Any?.anyToList(): List<Any?> {
        return when (this) {
            is JSONArray -> (0 until length()).map { opt(it) }
            is Collection<*> -> toList()
            is String -> {
                val trimmed = trim()
                if (trimmed.isBlank()) emptyList()
                else runCatching {
                    val array = JSONArray(trimmed)
                    (0 until array.length()).map { array.opt(it) }
                }.getOrDefault(trimmed.split(',').map { it.trim() }.filter { it.isNotBlank() })
            }
            null, JSONObject.NULL -> emptyList()
            else -> listOf(this)
        }
    }

    /**
     * Each element is put as it stands, so this serves both id strings and already-built
     * JSONObjects.
     */
    private fun jsonArray(values: Iterable<*>): JSONArray = JSONArray().apply {
        values.forEach { put(it) }
    }

    /**
     * Entries that are not JSON objects are skipped, and a mapper returning null drops that entry
     * instead of failing the whole list.
     */
    private fun <T : Any> JSONArray?.toObjects(mapper: (JSONObject) -> T?): List<T> {
        val array = this ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.let(mapper)
        }
    }

    /**
     * Non-string entries are taken as their text, blank entries are dropped, and repeated ids
     * collapse into one.
     */
    private fun JSONArray?.toStringSet(): Set<String> {
        val array = this ?: return emptySet()
        return (0 until array.length()).mapNotNull { index ->
            array.optString(index).trim().takeIf { it.isNotEmpty() }
        }.toSet()
    }
}
