/*
 * Stores the admin app's courses, registrations, class logs, class responses, signup groups, sync
 * settings, statistics order and deleted-id sets in one private SharedPreferences file. Each list
 * is kept as a JSON array string under its own key. Loads go through readArray with a mapper built
 * from the null-tolerant getters at the bottom of the file, and saves go through writeArray, which
 * replaces the whole stored array. Missing or null fields fall back to defaults, so partial
 * records still load. Writes use apply(), which updates the in-memory preferences at once and
 * writes to disk in the background.
 */
package com.quarotia.admin

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class AppRepository(context: Context) {
    /**
     * Every key read or written below lives in this one preferences file, so changing its name
     * would make all previously stored data load as empty or default.
     */
    private val prefs = context.getSharedPreferences("dance_juice_admin_039", Context.MODE_PRIVATE)

    /**
     * Each field falls back when absent or null. fullCoursePriceSek defaults to the stored
     * priceSek, so a record with priceSek 900 and no fullCoursePriceSek loads with 900 for both. A
     * record without updatedAt gets the current time on every load.
     */
    fun loadCourses(): List<Course> = readArray("courses") { o ->
        Course(
            id = o.s("id"), name = o.s("name", "Untitled course"),
            eventType = EventType.from(o.s("eventType", "Classes")), danceStyle = o.s("danceStyle"),
            level = o.s("level"), startDate = o.s("startDate"), dayOfWeek = o.s("dayOfWeek"),
            startTime = o.s("startTime"), endTime = o.s("endTime"), practiceEndTime = o.s("practiceEndTime"),
            location = o.s("location"), totalClasses = o.i("totalClasses", 6), classesHeld = o.i("classesHeld"),
            priceSek = o.i("priceSek"), fullCoursePriceSek = o.i("fullCoursePriceSek", o.i("priceSek")),
            halfCoursePriceSek = o.i("halfCoursePriceSek"), couplePriceSek = o.i("couplePriceSek"), customClassPriceSek = o.i("customClassPriceSek", 150), dropInPriceSek = o.i("dropInPriceSek", 175),
            capacity = o.i("capacity"), allowCash = o.b("allowCash", true), allowSwish = o.b("allowSwish", true), allowRevolut = o.b("allowRevolut", true),
            swishNumber = o.s("swishNumber"), revolutRecipient = o.s("revolutRecipient"), active = o.b("active", true),
            signupTitle = o.s("signupTitle", "Join this Rhythm Loft event"),
            signupIntro = o.s("signupIntro", "Fill in the form below to reserve your place."),
            confirmationMessage = o.s("confirmationMessage", "Thanks for signing up! Your place has been registered in the Rhythm Loft app."),
            eventImageUrl = o.s("eventImageUrl"),
            facebookEventUrl = o.s("facebookEventUrl"),
            updatedAt = o.l("updatedAt", System.currentTimeMillis())
        )
    }

    /**
     * Rewrites the whole "courses" array from the given list, so any course left out of items is
     * gone from storage. The keys here must match those read in loadCourses; a new Course field
     * needs adding in both places. eventType is stored by enum name, which is what loadCourses
     * passes to EventType.from.
     */
    fun saveCourses(items: List<Course>) = writeArray("courses", items) { c ->
        JSONObject().apply {
            put("id", c.id); put("name", c.name); put("eventType", c.eventType.name); put("danceStyle", c.danceStyle); put("level", c.level)
            put("startDate", c.startDate); put("dayOfWeek", c.dayOfWeek); put("startTime", c.startTime); put("endTime", c.endTime); put("practiceEndTime", c.practiceEndTime); put("location", c.location)
            put("totalClasses", c.totalClasses); put("classesHeld", c.classesHeld); put("priceSek", c.priceSek); put("fullCoursePriceSek", c.fullCoursePriceSek); put("halfCoursePriceSek", c.halfCoursePriceSek); put("couplePriceSek", c.couplePriceSek); put("customClassPriceSek", c.customClassPriceSek); put("dropInPriceSek", c.dropInPriceSek); put("capacity", c.capacity)
            put("allowCash", c.allowCash); put("allowSwish", c.allowSwish); put("allowRevolut", c.allowRevolut)
            put("swishNumber", c.swishNumber); put("revolutRecipient", c.revolutRecipient); put("active", c.active)
            put("signupTitle", c.signupTitle); put("signupIntro", c.signupIntro); put("confirmationMessage", c.confirmationMessage)
            put("eventImageUrl", c.eventImageUrl); put("facebookEventUrl", c.facebookEventUrl); put("updatedAt", c.updatedAt)
        }
    }

    /**
     * consent defaults to true when the key is missing. role, enrollmentStatus and paymentStatus
     * are stored as enum names and read back through each enum's from function.
     */
    fun loadRegistrations(): List<Registration> = readArray("registrations") { o ->
        Registration(
            id = o.s("id"), courseId = o.s("courseId"), name = o.s("name", "Unnamed student"), phone = o.s("phone"),
            email = o.s("email"), facebookName = o.s("facebookName"),
            messengerGroup = o.b("messengerGroup"), role = DanceRole.from(o.s("role")), experience = o.s("experience"),
            notes = o.s("notes"), signupType = o.s("signupType"), signupLabel = o.s("signupLabel"), amountDueSek = o.i("amountDueSek"), paymentMethod = o.s("paymentMethod"),
            selectedClassDates = o.stringList("selectedClassDates"),
            partnerName = o.s("partnerName"),
            enrollmentStatus = EnrollmentStatus.from(o.s("enrollmentStatus")),
            paymentStatus = PaymentStatus.from(o.s("paymentStatus")), amountPaidSek = o.i("amountPaidSek"),
            attendedClasses = o.intSet("attendedClasses"),
            consent = o.b("consent", true), personalReferralCode = o.s("personalReferralCode"), referredByCode = o.s("referredByCode"),
            discountSek = o.i("discountSek"),
            createdAt = o.l("createdAt", System.currentTimeMillis()),
            updatedAt = o.l("updatedAt", System.currentTimeMillis())
        )
    }

    /**
     * Writes the whole "registrations" array, so the list passed in must already contain every
     * registration to keep.
     */
    fun saveRegistrations(items: List<Registration>) = writeArray("registrations", items) { r ->
        JSONObject().apply {
            put("id", r.id); put("courseId", r.courseId); put("name", r.name); put("phone", r.phone)
            put("email", r.email); put("facebookName", r.facebookName); put("messengerGroup", r.messengerGroup); put("role", r.role.name); put("experience", r.experience)
            put("notes", r.notes); put("signupType", r.signupType); put("signupLabel", r.signupLabel); put("amountDueSek", r.amountDueSek); put("paymentMethod", r.paymentMethod)
            put("selectedClassDates", JSONArray(r.selectedClassDates)); put("partnerName", r.partnerName)
            put("enrollmentStatus", r.enrollmentStatus.name); put("paymentStatus", r.paymentStatus.name); put("amountPaidSek", r.amountPaidSek)
            // The set is sorted before writing so the stored array has a stable order whatever the
            // set's iteration order, for example {3, 1, 2} is written as [1,2,3].
            put("attendedClasses", JSONArray(r.attendedClasses.sorted())); put("consent", r.consent)
            put("personalReferralCode", r.personalReferralCode); put("referredByCode", r.referredByCode); put("discountSek", r.discountSek)
            put("createdAt", r.createdAt); put("updatedAt", r.updatedAt)
        }
    }

    /**
     * lessonNumber defaults to 1 when missing, and both timestamps default to the current time.
     */
    fun loadClassLogs(): List<ClassLog> = readArray("class_logs") { o ->
        ClassLog(
            id = o.s("id"), courseId = o.s("courseId"), lessonNumber = o.i("lessonNumber", 1), classDate = o.s("classDate"),
            notes = o.s("notes"), createdAt = o.l("createdAt", System.currentTimeMillis()), updatedAt = o.l("updatedAt", System.currentTimeMillis())
        )
    }

    fun saveClassLogs(items: List<ClassLog>) = writeArray("class_logs", items) { c ->
        JSONObject().apply {
            put("id", c.id); put("courseId", c.courseId); put("lessonNumber", c.lessonNumber); put("classDate", c.classDate)
            put("notes", c.notes); put("createdAt", c.createdAt); put("updatedAt", c.updatedAt)
        }
    }

    /**
     * Unlike the other loaders, a missing updatedAt here becomes 0 rather than the current time,
     * so such a response sorts as older than any stamped one.
     */
    fun loadClassResponses(): List<ClassResponse> = readArray("class_responses") { o ->
        ClassResponse(
            id = o.s("id"), registrationId = o.s("registrationId"), courseId = o.s("courseId"), lessonNumber = o.i("lessonNumber", 1),
            classDate = o.s("classDate"), intent = ClassIntent.from(o.s("intent")), checkedIn = o.b("checkedIn"),
            updatedAt = o.l("updatedAt")
        )
    }

    fun saveClassResponses(items: List<ClassResponse>) = writeArray("class_responses", items) { c ->
        JSONObject().apply {
            put("id", c.id); put("registrationId", c.registrationId); put("courseId", c.courseId)
            put("lessonNumber", c.lessonNumber); put("classDate", c.classDate); put("intent", c.intent.name)
            put("checkedIn", c.checkedIn); put("updatedAt", c.updatedAt)
        }
    }

    /**
     * courseIds keeps the stored order. selectionMode is stored by enum name and read back through
     * SignupGroupSelectionMode.from.
     */
    fun loadSignupGroups(): List<SignupGroup> = readArray("signup_groups") { o ->
        SignupGroup(
            id = o.s("id"), name = o.s("name", "Signup group"), intro = o.s("intro", "Choose the Rhythm Loft events you want to join."),
            courseIds = o.stringList("courseIds"),
            selectionMode = SignupGroupSelectionMode.from(o.s("selectionMode")),
            active = o.b("active", true), updatedAt = o.l("updatedAt", System.currentTimeMillis())
        )
    }

    fun saveSignupGroups(items: List<SignupGroup>) = writeArray("signup_groups", items) { g ->
        JSONObject().apply {
            put("id", g.id); put("name", g.name); put("intro", g.intro); put("courseIds", JSONArray(g.courseIds))
            put("selectionMode", g.selectionMode.name); put("active", g.active); put("updatedAt", g.updatedAt)
        }
    }

    fun loadSheetsConfig(): SheetsConfig {
        // A missing key or text that is not a valid JSON object both yield a default
        // SheetsConfig(). If the object parses, each absent field falls back on its own, for
        // example lastSyncMessage becomes "Not connected".
        val o = runCatching { prefs.getString("sheets_config", null)?.let { JSONObject(it) } }.getOrNull() ?: return SheetsConfig()
        return SheetsConfig(
            webAppUrl = o.s("webAppUrl"), apiToken = o.s("apiToken"), adminEmail = o.s("adminEmail"),
            autoSync = o.b("autoSync", true), notifyNewSignups = o.b("notifyNewSignups", true),
            lastSyncAt = o.l("lastSyncAt"), lastSyncMessage = o.s("lastSyncMessage", "Not connected")
        )
    }

    fun saveSheetsConfig(config: SheetsConfig) {
        // The config is kept as one JSON object under one key, so every field is rewritten
        // together on each save.
        prefs.edit().putString("sheets_config", JSONObject().apply {
            put("webAppUrl", config.webAppUrl); put("apiToken", config.apiToken); put("adminEmail", config.adminEmail)
            put("autoSync", config.autoSync); put("notifyNewSignups", config.notifyNewSignups)
            put("lastSyncAt", config.lastSyncAt); put("lastSyncMessage", config.lastSyncMessage)
        }.toString()).apply()
    }

    /**
     * Invalid JSON and an empty stored array both give the default four-entry order. Stored
     * strings are returned as they are, including unknown or duplicate names.
     */
    fun loadStatisticsOrder(): List<String> =
        prefs.getString("statistics_order", null)?.let { runCatching { JSONArray(it).toStringList() }.getOrNull() }.orEmpty().ifEmpty { listOf("attendance", "roles", "money", "signups") }

    fun saveStatisticsOrder(items: List<String>) {
        prefs.edit().putString("statistics_order", JSONArray(items).toString()).apply()
    }

    /**
     * Each deleted-id set has its own key but shares loadStringSet and saveStringSet, so the four
     * pairs behave the same.
     */
    fun loadDeletedCourseIds(): Set<String> = loadStringSet("deleted_course_ids")
    fun saveDeletedCourseIds(items: Set<String>) = saveStringSet("deleted_course_ids", items)
    fun loadDeletedRegistrationIds(): Set<String> = loadStringSet("deleted_registration_ids")
    fun saveDeletedRegistrationIds(items: Set<String>) = saveStringSet("deleted_registration_ids", items)
    fun loadDeletedClassLogIds(): Set<String> = loadStringSet("deleted_class_log_ids")
    fun saveDeletedClassLogIds(items: Set<String>) = saveStringSet("deleted_class_log_ids", items)
    fun loadDeletedSignupGroupIds(): Set<String> = loadStringSet("deleted_signup_group_ids")
    fun saveDeletedSignupGroupIds(items: Set<String>) = saveStringSet("deleted_signup_group_ids", items)
    /**
     * The set from getStringSet is copied, so callers never hold the instance returned by
     * SharedPreferences. A null result becomes an empty set.
     */
    private fun loadStringSet(key: String): Set<String> = prefs.getStringSet(key, emptySet())?.toSet() ?: emptySet()
    /**
     * Copying items before storing means later changes to a mutable set held by the caller do not
     * reach the stored value.
     */
    private fun saveStringSet(key: String, items: Set<String>) = prefs.edit().putStringSet(key, items.toSet()).apply()

    // Entries that fail to parse are skipped; an unreadable array yields an empty list.
    private fun <T> readArray(key: String, mapper: (JSONObject) -> T): List<T> {
        // With no value under the key yet, the result is empty and nothing is parsed.
        val raw = prefs.getString(key, null) ?: return emptyList()
        return runCatching {
                val arr = JSONArray(raw)
                // The list is sized to arr.length() and holds null for each element whose
                // getJSONObject or mapper call threw. filterNotNull then drops those entries and
                // keeps the rest in order, for example five stored entries with one broken load as
                // four.
                MutableList(arr.length()) { i -> runCatching { mapper(arr.getJSONObject(i)) }.getOrNull() }.filterNotNull()
            }.getOrDefault(emptyList())
    }

    /**
     * Replaces the stored array wholesale. An empty items list stores "[]", which readArray reads
     * back as an empty list.
     */
    private fun <T> writeArray(key: String, items: List<T>, builder: (T) -> JSONObject) {
        prefs.edit().putString(key, JSONArray(items.map(builder)).toString()).apply()
    }
}

/**
 * The has and isNull check returns the fallback for a JSON null, where optString would give the
 * text "null". Non-string values are turned into text, so 42 becomes "42".
 */
private fun JSONObject.s(name: String, fallback: String = ""): String =
    if (has(name) && !isNull(name)) optString(name, fallback) else fallback

/**
 * optInt also accepts numeric strings and doubles, truncating them, so "12" gives 12 and 7.9 gives
 * 7. Non-numeric text gives the fallback.
 */
private fun JSONObject.i(name: String, fallback: Int = 0): Int =
    if (has(name) && !isNull(name)) optInt(name, fallback) else fallback

private fun JSONObject.l(name: String, fallback: Long = 0L): Long =
    if (has(name) && !isNull(name)) optLong(name, fallback) else fallback

/**
 * optBoolean accepts real booleans and the strings "true" or "false" in any case. Any other value
 * gives the fallback.
 */
private fun JSONObject.b(name: String, fallback: Boolean = false): Boolean =
    if (has(name) && !isNull(name)) optBoolean(name, fallback) else fallback

/**
 * A missing key or a value that is not an array gives an empty list.
 */
private fun JSONObject.stringList(name: String): List<String> {
    return optJSONArray(name)?.toStringList() ?: emptyList()
}

private fun JSONObject.intSet(name: String): Set<Int> {
    // Elements that are not numbers become 0 through optInt's default, and duplicates collapse, so
    // [2, 2, "x"] reads as {2, 0}.
    val array = optJSONArray(name) ?: return emptySet()
    return buildSet { repeat(array.length()) { add(array.optInt(it)) } }
}

/**
 * Each element goes through optString, so numbers become text, for example [1] reads as ["1"].
 */
private fun JSONArray.toStringList(): List<String> =
    List(length()) { optString(it) }
