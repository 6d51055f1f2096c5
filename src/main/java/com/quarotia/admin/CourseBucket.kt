/*
 * Three groups a course can fall into: ongoing, upcoming or archived.
 */
package com.quarotia.admin

enum class CourseBucket {
    Ongoing,
    Upcoming,
    Archive,
}
