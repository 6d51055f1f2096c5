/*
 * Keeps the admin app's courses, registrations, class logs, responses and signup groups as Compose
 * state, loaded from AppRepository at construction. Each mutator updates that state, writes it
 * back through the repository and may start a sync. Local deletions are kept as id sets that ride
 * along with every sync until the sheet has received them. syncNow takes snapshots, calls
 * GoogleSheetsClient on a worker thread, then posts the merge back to the main looper. That merge
 * runs against the live state, so edits made mid-sync survive. No locks guard these fields, so
 * callers are expected to run on the main thread like the merge does.
 */
package com.quarotia.admin

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDateTime

class AppController(context: Context) {
    /**
     * Only the application context is kept and passed on to the repository, schedulers and
     * notifications.
     */
    private val appContext = context.applicationContext
    private val repository = AppRepository(appContext)
    /**
     * Drives the foreground sync loop and carries sync results from the worker thread back to the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Every list is loaded and sorted the same way its mutators sort it, so the ordering holds
     * from the first read. The private setters leave this class as the only writer, and each write
     * notifies Compose.
     */
    var courses by mutableStateOf(sortCourses(repository.loadCourses()))
        private set
    var registrations by mutableStateOf(repository.loadRegistrations().sortedBy { it.name.lowercase() })
        private set
    var classLogs by mutableStateOf(repository.loadClassLogs().sortedByDescending { it.classDate })
        private set
    var classResponses by mutableStateOf(repository.loadClassResponses())
        private set
    var signupGroups by mutableStateOf(repository.loadSignupGroups().sortedBy { it.name.lowercase() })
        private set
    var statisticsOrder by mutableStateOf(repository.loadStatisticsOrder())
        private set
    var sheetsConfig by mutableStateOf(repository.loadSheetsConfig())
        private set
    /**
     * True while a worker thread is syncing. syncNow uses it so that only one sync runs at a time.
     */
    var syncing by mutableStateOf(false)
        private set
    /**
     * A one-shot UI message. It stays until consumeMessage or a later message replaces it.
     */
    var transientMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Ids deleted on this device that have not yet been confirmed sent to the sheet. They go out
     * with each sync and are also excluded from the merge, so stale remote copies do not come
     * back.
     */
    private var deletedCourseIds = repository.loadDeletedCourseIds()
    private var deletedRegistrationIds = repository.loadDeletedRegistrationIds()
    private var deletedClassLogIds = repository.loadDeletedClassLogIds()
    private var deletedSignupGroupIds = repository.loadDeletedSignupGroupIds()

    /**
     * Any number of requests made during a sync collapse into this single flag, which gives one
     * follow-up sync.
     */
    private var syncRequestedWhileBusy = false
    private var foregroundLoopRunning = false
    /**
     * Epoch millis of the last foreground sync. At 0 the first foreground event always passes the
     * 20 s throttle.
     */
    private var lastForegroundSyncRequestAt = 0L

    /**
     * Re-posts itself after each run, so one post keeps a 60 s cycle going until onAppBackgrounded
     * clears the flag and removes the pending post.
     */
    private val foregroundSyncRunnable = object : Runnable {
        override fun run() {
            if (!foregroundLoopRunning) return
            if (hasConnection()) syncNow(showResultMessage = false)
            mainHandler.postDelayed(this, 60_000)
        }
    }

    /**
     * Creates the notification channels, schedules reminders for every loaded course, and turns
     * background sync on or off from the stored config.
     */
    init {
        QuaroTiaNotifications.createChannels(appContext)
        courses.forEach { ClassLogReminderScheduler.schedule(appContext, it) }
        configureBackgroundSync()
    }

    /**
     * Immediate syncs are throttled to one per 20 s. For example, foregrounding at t=0 syncs, at
     * t=15 s skips, and at t=25 s syncs again. The loop is started only if it is stopped, and
     * removing callbacks first prevents two pending copies.
     */
    fun onAppForegrounded() {
        val now = System.currentTimeMillis()
        if (now - lastForegroundSyncRequestAt >= 20_000) {
            lastForegroundSyncRequestAt = now
            if (hasConnection()) syncNow(showResultMessage = false)
        }
        if (!foregroundLoopRunning) {
            foregroundLoopRunning = true
            mainHandler.removeCallbacks(foregroundSyncRunnable)
            mainHandler.postDelayed(foregroundSyncRunnable, 60_000)
        }
    }

    /**
     * Stops only the periodic loop. A sync thread that is already running still finishes and
     * applies its result.
     */
    fun onAppBackgrounded() {
        foregroundLoopRunning = false
        mainHandler.removeCallbacks(foregroundSyncRunnable)
    }

    /**
     * Returns false when AdminPairing.parse yields null, and nothing changes. Otherwise autoSync
     * is forced on, the existing notifyNewSignups choice is kept and lastSyncAt is reset.
     * saveSheetsConfig then reconfigures background sync before the silent sync starts.
     */
    fun importPairingUri(uri: Uri): Boolean {
        val imported = AdminPairing.parse(uri) ?: return false
        saveSheetsConfig(
            imported.copy(
                autoSync = true,
                notifyNewSignups = sheetsConfig.notifyNewSignups,
                lastSyncAt = 0L,
                lastSyncMessage = "Admin phone paired. Syncing…"
            )
        )
        transientMessage = "Admin phone paired — connection imported securely"
        syncNow(showResultMessage = false)
        return true
    }

    /**
     * Upserts by id: any course with the same id is replaced by a copy stamped with the current
     * time, then the list is re-sorted. Removing the id from the deleted set means a course
     * re-saved under a deleted id is sent again rather than removed.
     */
    fun saveCourse(course: Course) {
        courses = sortCourses(courses.filterNot { it.id == course.id } + course.copy(updatedAt = System.currentTimeMillis()))
        repository.saveCourses(courses)
        deletedCourseIds = deletedCourseIds - course.id
        repository.saveDeletedCourseIds(deletedCourseIds)
        ClassLogReminderScheduler.schedule(appContext, course)
        maybeAutoSync()
    }

    /**
     * An unknown id returns with no change. The course's registrations and logs are added to the
     * deleted sets, while its class responses are only dropped locally. A group losing this course
     * survives only with at least two courses left: [A,B,C] minus B keeps [A,C], but [A,B] minus B
     * is removed and its id is recorded as deleted.
     */
    fun deleteCourse(courseId: String) {
        val course = courses.firstOrNull { it.id == courseId } ?: return
        ClassLogReminderScheduler.cancel(appContext, courseId, course.totalClasses)
        val removedRegistrationIds = registrations.filter { it.courseId == courseId }.map { it.id }.toSet()
        val removedLogIds = classLogs.filter { it.courseId == courseId }.map { it.id }.toSet()
        courses = courses.filterNot { it.id == courseId }
        registrations = registrations.filterNot { it.courseId == courseId }
        classLogs = classLogs.filterNot { it.courseId == courseId }
        classResponses = classResponses.filterNot { it.courseId == courseId }
        val beforeGroupIds = signupGroups.map { it.id }.toSet()
        signupGroups = signupGroups.mapNotNull { group ->
            val remaining = group.courseIds.filterNot { it == courseId }
            if (remaining.size < 2) null else group.copy(courseIds = remaining, updatedAt = System.currentTimeMillis())
        }
        val deletedGroupIds = beforeGroupIds - signupGroups.map { it.id }.toSet()
        deletedSignupGroupIds = deletedSignupGroupIds + deletedGroupIds
        repository.saveSignupGroups(signupGroups)
        repository.saveDeletedSignupGroupIds(deletedSignupGroupIds)
        deletedCourseIds = deletedCourseIds + courseId
        deletedRegistrationIds = deletedRegistrationIds + removedRegistrationIds
        deletedClassLogIds = deletedClassLogIds + removedLogIds
        persistAll()
        transientMessage = "Course deleted"
        maybeAutoSync()
    }

    /**
     * Goes through saveCourse, so the timestamp, reminder rescheduling and auto-sync all apply.
     */
    fun setCourseActive(courseId: String, active: Boolean) {
        val course = courses.firstOrNull { it.id == courseId } ?: return
        saveCourse(course.copy(active = active))
    }

    /**
     * The count is clamped to 0..totalClasses. For example, 9 held of 10 plus 3 gives 10, and 2
     * held minus 12 gives 0.
     */
    fun updateClassesHeld(courseId: String, delta: Int) {
        val course = courses.firstOrNull { it.id == courseId } ?: return
        saveCourse(course.copy(classesHeld = (course.classesHeld + delta).coerceIn(0, course.totalClasses)))
    }

    /**
     * Unknown course ids and duplicates are dropped before validation. For example, [A, A, X] with
     * X unknown becomes [A], which is rejected with a message and nothing is stored.
     */
    fun saveSignupGroup(group: SignupGroup) {
        val cleanCourseIds = group.courseIds.filter { id -> courses.any { it.id == id } }.distinct()
        if (group.name.isBlank() || cleanCourseIds.size < 2) {
            transientMessage = "A signup group needs a name and at least two events"
            return
        }
        signupGroups = (signupGroups.filterNot { it.id == group.id } + group.copy(courseIds = cleanCourseIds, updatedAt = System.currentTimeMillis())).sortedBy { it.name.lowercase() }
        repository.saveSignupGroups(signupGroups)
        deletedSignupGroupIds = deletedSignupGroupIds - group.id
        repository.saveDeletedSignupGroupIds(deletedSignupGroupIds)
        transientMessage = "Combined course signup saved"
        maybeAutoSync()
    }

    /**
     * The id is added to the deleted set even when no group had it.
     */
    fun deleteSignupGroup(groupId: String) {
        signupGroups = signupGroups.filterNot { it.id == groupId }
        deletedSignupGroupIds = deletedSignupGroupIds + groupId
        repository.saveSignupGroups(signupGroups)
        repository.saveDeletedSignupGroupIds(deletedSignupGroupIds)
        transientMessage = "Signup group deleted"
        maybeAutoSync()
    }

    /**
     * Upserts by id and keeps the list sorted by case-insensitive name. Removing the id from the
     * deleted set re-sends a registration saved under a deleted id.
     */
    fun saveRegistration(registration: Registration) {
        registrations = (registrations.filterNot { it.id == registration.id } + registration.copy(updatedAt = System.currentTimeMillis())).sortedBy { it.name.lowercase() }
        repository.saveRegistrations(registrations)
        deletedRegistrationIds = deletedRegistrationIds - registration.id
        repository.saveDeletedRegistrationIds(deletedRegistrationIds)
        maybeAutoSync()
    }

    /**
     * Class responses for this student are dropped locally only; no deleted-id set exists for
     * them.
     */
    fun deleteRegistration(registrationId: String) {
        registrations = registrations.filterNot { it.id == registrationId }
        classResponses = classResponses.filterNot { it.registrationId == registrationId }
        repository.saveClassResponses(classResponses)
        deletedRegistrationIds = deletedRegistrationIds + registrationId
        repository.saveRegistrations(registrations)
        repository.saveDeletedRegistrationIds(deletedRegistrationIds)
        transientMessage = "Student removed"
        maybeAutoSync()
    }

    /**
     * `add` returns false when the lesson is already present, so the lesson is removed instead.
     * For example, {1,3} toggling 3 gives {1}, and toggling 2 gives {1,2,3}.
     */
    fun toggleAttendance(registrationId: String, lessonNumber: Int) {
        val registration = registrations.firstOrNull { it.id == registrationId } ?: return
        val updated = registration.attendedClasses.toMutableSet()
        if (!updated.add(lessonNumber)) updated.remove(lessonNumber)
        saveRegistration(registration.copy(attendedClasses = updated))
    }

    /**
     * A negative amount is stored as 0.
     */
    fun markPayment(registrationId: String, status: PaymentStatus, amountPaidSek: Int) {
        val registration = registrations.firstOrNull { it.id == registrationId } ?: return
        saveRegistration(registration.copy(paymentStatus = status, amountPaidSek = amountPaidSek.coerceAtLeast(0)))
    }

    fun setEnrollmentStatus(registrationId: String, status: EnrollmentStatus) {
        val registration = registrations.firstOrNull { it.id == registrationId } ?: return
        saveRegistration(registration.copy(enrollmentStatus = status))
        // Set after saveRegistration so the status message is what the UI shows. The exhaustive
        // `when` must gain a branch if EnrollmentStatus gets a new value.
        transientMessage = when (status) {
            EnrollmentStatus.Approved -> "Student approved"
            EnrollmentStatus.Waitlist -> "Student moved to waitlist"
            EnrollmentStatus.Declined -> "Signup declined"
            EnrollmentStatus.Pending -> "Signup returned to pending"
        }
    }

    fun saveClassLog(log: ClassLog) {
        // Newest class date first, and the higher lesson number first on the same date.
        classLogs = (classLogs.filterNot { it.id == log.id } + log.copy(updatedAt = System.currentTimeMillis()))
            .sortedWith(compareByDescending<ClassLog> { it.classDate }.thenByDescending { it.lessonNumber })
        repository.saveClassLogs(classLogs)
        deletedClassLogIds = deletedClassLogIds - log.id
        repository.saveDeletedClassLogIds(deletedClassLogIds)
        maybeAutoSync()
    }

    fun deleteClassLog(logId: String) {
        classLogs = classLogs.filterNot { it.id == logId }
        deletedClassLogIds = deletedClassLogIds + logId
        repository.saveClassLogs(classLogs)
        repository.saveDeletedClassLogIds(deletedClassLogIds)
        maybeAutoSync()
    }

    /**
     * Background sync is reconfigured on every save, so turning autoSync off or clearing
     * credentials takes effect immediately.
     */
    fun saveSheetsConfig(config: SheetsConfig) {
        sheetsConfig = config
        repository.saveSheetsConfig(config)
        configureBackgroundSync()
    }

    fun freshStartKeepCurrentCourses() {
        // Drops archived and legacy courses plus all students, logs and responses; current/future courses stay.
        val keptCourses = courses.filter { courseBucket(it) != CourseBucket.Archive && !it.id.startsWith("legacy-") }
        val activeIds = keptCourses.map { it.id }.toSet()
        val removedCourseIds = courses.map { it.id }.toSet() - activeIds
        val beforeGroupIds = signupGroups.map { it.id }.toSet()
        val cleanGroups = signupGroups.mapNotNull { group ->
            val remaining = group.courseIds.filter { activeIds.contains(it) }.distinct()
            if (remaining.size < 2) null else group.copy(courseIds = remaining, updatedAt = System.currentTimeMillis())
        }
        // Every registration and log id is recorded as deleted so the next sync removes them
        // remotely. Responses are only cleared locally.
        deletedCourseIds = deletedCourseIds + removedCourseIds
        deletedRegistrationIds = deletedRegistrationIds + registrations.map { it.id }
        deletedClassLogIds = deletedClassLogIds + classLogs.map { it.id }
        deletedSignupGroupIds = deletedSignupGroupIds + (beforeGroupIds - cleanGroups.map { it.id }.toSet())
        courses = sortCourses(keptCourses)
        registrations = emptyList()
        classLogs = emptyList()
        classResponses = emptyList()
        signupGroups = cleanGroups.sortedBy { it.name.lowercase() }
        persistAll()
        transientMessage = "Old courses and all students cleared. Current/future courses kept."
        // With showResultMessage true, syncNow clears the message set just above as soon as a sync
        // starts. The message stays only if a sync is already running; without a connection it is
        // replaced by the connect prompt.
        syncNow(showResultMessage = true)
    }

    /**
     * An unknown id does nothing. The target is clamped, so [a,b,c,d] moving b by +5 becomes
     * [a,c,d,b], while moving a by -1 stays put and saves nothing.
     */
    fun moveStatisticsGraph(graphId: String, delta: Int) {
        val currentIndex = statisticsOrder.indexOf(graphId)
        if (currentIndex < 0) return
        val newIndex = (currentIndex + delta).coerceIn(0, statisticsOrder.lastIndex)
        if (newIndex == currentIndex) return
        val list = statisticsOrder.toMutableList()
        val item = list.removeAt(currentIndex)
        list.add(newIndex, item)
        statisticsOrder = list
        repository.saveStatisticsOrder(list)
    }

    fun syncNow(showResultMessage: Boolean = true) {
        // A request during a running sync is deferred, not lost.
        if (syncing) {
            syncRequestedWhileBusy = true
            return
        }
        if (!hasConnection()) {
            if (showResultMessage) transientMessage = "Open Google Sheets settings and connect this admin phone first"
            return
        }
        syncing = true
        if (showResultMessage) transientMessage = null
        // These snapshots give the worker a fixed view. knownRegistrationIds later decides which
        // signups count as new, and the deleted-id snapshots decide which tombstones the sync has
        // delivered.
        val configSnapshot = sheetsConfig
        val coursesSnapshot = courses
        val registrationsSnapshot = registrations
        val logsSnapshot = classLogs
        val groupsSnapshot = signupGroups
        val knownRegistrationIds = registrationsSnapshot.map { it.id }.toSet()
        val deletedCourseSnapshot = deletedCourseIds
        val deletedRegistrationSnapshot = deletedRegistrationIds
        val deletedLogSnapshot = deletedClassLogIds
        val deletedGroupSnapshot = deletedSignupGroupIds

        // Only the network call runs off the main thread. Everything that touches state is posted
        // back to mainHandler.
        Thread {
            val result = GoogleSheetsClient.sync(configSnapshot, coursesSnapshot, registrationsSnapshot, logsSnapshot, groupsSnapshot, deletedCourseSnapshot, deletedRegistrationSnapshot, deletedLogSnapshot, deletedGroupSnapshot)
            mainHandler.post {
                syncing = false
                if (result.success) {
                    // The merge uses the live lists, not the snapshots, so edits made during the
                    // sync are kept. Deleted ids come from both the server result and the current
                    // local sets, including ones added mid-sync.
                    val mergedCourses = SyncMerge.courses(courses, result.courses.orEmpty(), result.deletedCourseIds + deletedCourseIds)
                    val mergedRegistrations = SyncMerge.registrations(registrations, result.registrations.orEmpty(), result.deletedRegistrationIds + deletedRegistrationIds)
                    val mergedLogs = SyncMerge.classLogs(classLogs, result.classLogs.orEmpty(), result.deletedClassLogIds + deletedClassLogIds)
                    // Keeps the copy with the highest updatedAt per id. For example, a local copy
                    // at 100 and a remote copy at 200 keep the remote one. No deletion set applies
                    // to responses.
                    val mergedResponses = (classResponses + result.classResponses.orEmpty()).groupBy { it.id }.values.mapNotNull { versions -> versions.maxByOrNull { it.updatedAt } }
                    val removedGroupIds = result.deletedSignupGroupIds + deletedSignupGroupIds
                    // Deleted groups are filtered out, the newest copy per id is kept, and course
                    // ids missing from the merged courses are pruned. A group left with fewer than
                    // two courses is dropped here without being marked deleted.
                    val mergedGroups = (signupGroups + result.signupGroups.orEmpty())
                        .filterNot { removedGroupIds.contains(it.id) }
                        .groupBy { it.id }
                        .values
                        .mapNotNull { versions -> versions.maxByOrNull { it.updatedAt } }
                        .mapNotNull { group ->
                            val cleanIds = group.courseIds.filter { id -> mergedCourses.any { it.id == id } }.distinct()
                            if (cleanIds.size < 2) null else group.copy(courseIds = cleanIds)
                        }
                    courses = sortCourses(mergedCourses)
                    registrations = mergedRegistrations.sortedBy { it.name.lowercase() }
                    classLogs = mergedLogs.sortedWith(compareByDescending<ClassLog> { it.classDate }.thenByDescending { it.lessonNumber })
                    classResponses = mergedResponses.sortedByDescending { it.updatedAt }
                    signupGroups = mergedGroups.sortedBy { it.name.lowercase() }
                    repository.saveCourses(courses)
                    repository.saveRegistrations(registrations)
                    repository.saveClassLogs(classLogs)
                    repository.saveClassResponses(classResponses)
                    repository.saveSignupGroups(signupGroups)
                    // Reminders are rescheduled because merged courses may have new dates or
                    // counts.
                    courses.forEach { ClassLogReminderScheduler.schedule(appContext, it) }

                    if (sheetsConfig.notifyNewSignups) {
                        // Only registrations that came from the sheet and were absent when the
                        // sync started count as new. At most 5 notifications are shown per sync.
                        val remoteRegistrationIds = result.registrations.orEmpty().map { it.id }.toSet()
                        registrations.filter { it.id !in knownRegistrationIds && it.id in remoteRegistrationIds }.take(5).forEach { registration ->
                            val courseName = courses.firstOrNull { it.id == registration.courseId }?.name ?: "a course"
                            QuaroTiaNotifications.showNewSignup(appContext, registration.name, courseName)
                        }
                    }

                    // Only ids that were in the snapshot were sent, so only those are cleared. For
                    // example, snapshot {a} with b deleted mid-sync leaves the set {a,b} at {b}
                    // for the next sync.
                    deletedCourseIds = deletedCourseIds - deletedCourseSnapshot
                    deletedRegistrationIds = deletedRegistrationIds - deletedRegistrationSnapshot
                    deletedClassLogIds = deletedClassLogIds - deletedLogSnapshot
                    deletedSignupGroupIds = deletedSignupGroupIds - deletedGroupSnapshot
                    repository.saveDeletedCourseIds(deletedCourseIds)
                    repository.saveDeletedRegistrationIds(deletedRegistrationIds)
                    repository.saveDeletedClassLogIds(deletedClassLogIds)
                    repository.saveDeletedSignupGroupIds(deletedSignupGroupIds)
                }
                // A failure keeps the previous lastSyncAt but still records the failure message.
                sheetsConfig = sheetsConfig.copy(
                    lastSyncAt = if (result.success) System.currentTimeMillis() else sheetsConfig.lastSyncAt,
                    lastSyncMessage = result.message
                )
                repository.saveSheetsConfig(sheetsConfig)
                // Failures always surface, while success messages show only when the caller asked
                // for them.
                if (showResultMessage || !result.success) transientMessage = result.message
                // Runs a single silent follow-up sync for requests made while busy. syncing is
                // already false, so it can start.
                if (syncRequestedWhileBusy) {
                    syncRequestedWhileBusy = false
                    mainHandler.post { syncNow(showResultMessage = false) }
                }
            }
        }.start()
    }

    fun consumeMessage() {
        transientMessage = null
    }

    fun showMessage(message: String) {
        transientMessage = message
    }

    /**
     * A connection counts as configured only when both the URL and the token are non-blank.
     */
    private fun hasConnection(): Boolean = sheetsConfig.webAppUrl.isNotBlank() && sheetsConfig.apiToken.isNotBlank()

    /**
     * Called after each local edit, so with autoSync on every change starts a silent sync, or is
     * queued if one is running.
     */
    private fun maybeAutoSync() {
        if (sheetsConfig.autoSync && hasConnection()) syncNow(showResultMessage = false)
    }

    private fun configureBackgroundSync() {
        BackgroundSyncScheduler.configure(appContext, sheetsConfig.autoSync && hasConnection())
    }

    /**
     * Statistics order and the sheets config are not included, since they have their own save
     * calls.
     */
    private fun persistAll() {
        repository.saveCourses(courses)
        repository.saveRegistrations(registrations)
        repository.saveClassLogs(classLogs)
        repository.saveClassResponses(classResponses)
        repository.saveSignupGroups(signupGroups)
        repository.saveDeletedCourseIds(deletedCourseIds)
        repository.saveDeletedRegistrationIds(deletedRegistrationIds)
        repository.saveDeletedClassLogIds(deletedClassLogIds)
        repository.saveDeletedSignupGroupIds(deletedSignupGroupIds)
    }

    /**
     * Courses sort by bucket (Ongoing, then Upcoming, then Archive), then by next occurrence, then
     * by case-insensitive name. A course with no next occurrence compares as LocalDateTime.MAX, so
     * it falls to the end of its bucket.
     */
    private fun sortCourses(items: List<Course>): List<Course> {
        return items.sortedWith(
            compareBy<Course> { bucketOrder(courseBucket(it)) }
                .thenComparator { a, b -> compareValues(nextCourseOccurrence(a) ?: LocalDateTime.MAX, nextCourseOccurrence(b) ?: LocalDateTime.MAX) }
                .thenBy { it.name.lowercase() }
        )
    }

    private fun bucketOrder(bucket: CourseBucket): Int = when (bucket) {
        CourseBucket.Ongoing -> 0
        CourseBucket.Upcoming -> 1
        CourseBucket.Archive -> 2
    }
}
