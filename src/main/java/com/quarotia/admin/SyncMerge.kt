package com.quarotia.admin

/**
 * Two-way merge with tombstones and timestamps: take the union, drop ids that have a tombstone,
 * then keep the most recently updated copy of each id.
 */
object SyncMerge {

    fun courses(local: List<Course>, remote: List<Course>, deleted: Set<String>): List<Course> =
        merge(local, remote, deleted, { it.id }, { it.updatedAt })

    fun registrations(local: List<Registration>, remote: List<Registration>, deleted: Set<String>): List<Registration> =
        merge(local, remote, deleted, { it.id }, { it.updatedAt })

    fun classLogs(local: List<ClassLog>, remote: List<ClassLog>, deleted: Set<String>): List<ClassLog> =
        merge(local, remote, deleted, { it.id }, { it.updatedAt })

    private fun <T> merge(
        local: List<T>,
        remote: List<T>,
        deleted: Set<String>,
        id: (T) -> String,
        updatedAt: (T) -> Long
    ): List<T> {
        // Ties on updatedAt keep the local copy, because local items come first and maxByOrNull
        // returns the first maximum. Results follow each id's first appearance.
        return (local + remote)
            .filter { id(it) !in deleted }
            .groupBy { id(it) }
            .mapNotNull { (_, items) ->
                // Of the copies sharing an id, the most recently updated one is kept.
                items.maxByOrNull { updatedAt(it) }
            }
    }
}
