package com.quarotia.admin

/**
 * 具 tombstone + 时间戳的双向合并。
 * 并集合并 → 剔除 tombstone 中的主键 → 同一主键保留更新时间最晚的一份。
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
        val map = (local + remote)
            .filter { id(it) !in deleted }
            .groupBy { id(it) }
            .mapNotNull { (_, items) ->
                // 同一主键取更新时间更晚的一份
                items.maxByOrNull { updatedAt(it) }
            }
        return map
    }
}
