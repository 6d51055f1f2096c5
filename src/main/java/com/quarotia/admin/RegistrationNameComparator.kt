/*
 * Orders registrations by name, ignoring case by comparing lowercase names.
 */
package com.quarotia.admin

private class RegistrationNameComparator : Comparator<Registration> {
    override fun compare(a: Registration, b: Registration): Int = compareValues(
        a.name.lowercase(),
        b.name.lowercase(),
    )
}
