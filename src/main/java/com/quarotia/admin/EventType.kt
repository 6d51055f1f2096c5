package com.quarotia.admin

enum class EventType(val label: String) {
    Classes("Classes");

    companion object {
        /**
         * Matches the name or label, ignoring case; any unknown value becomes Classes.
         */
        fun from(value: String): EventType =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) || it.label.equals(value, ignoreCase = true) }
                ?: Classes
    }
}
