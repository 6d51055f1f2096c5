package com.quarotia.admin

enum class EnrollmentStatus(val label: String) {
    Pending("Pending"),
    Approved("Approved"),
    Waitlist("Waitlist"),
    Declined("Declined");

    companion object {
        /**
         * Matches the name or label, ignoring case; any unknown value becomes Pending.
         */
        fun from(value: String): EnrollmentStatus =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) || it.label.equals(value, ignoreCase = true) }
                ?: Pending
    }
}
