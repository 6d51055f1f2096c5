/*
 * Three groups a course can fall into: ongoing, upcoming or archived.
 */
package com.quarotia.admin

internal enum class CourseBucket {
    Ongoing,
    Upcoming,
    Archive,
}
