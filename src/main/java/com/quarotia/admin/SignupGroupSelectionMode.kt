/*
 * Lists the event-selection modes and their display labels.
 */
package com.quarotia.admin

enum class SignupGroupSelectionMode(val label: String) {
    Single("Choose one event"),
    Multiple("Choose one or more events");

    companion object {
        /**
         * Matches the name or label ignoring case, so "single" gives Single; unmatched input gives
         * Multiple.
         */
        fun from(value: String): SignupGroupSelectionMode =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) || it.label.equals(value, ignoreCase = true) }
                ?: Multiple
    }
}
