package com.quarotia.admin

enum class DanceRole(val label: String) {
    Leader("Leader"),
    Follower("Follower"),
    Both("Both"),
    NotSet("Not set");

    companion object {
        /**
         * Matches the name or label, ignoring case; any unknown value becomes NotSet.
         */
        fun from(value: String): DanceRole =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) || it.label.equals(value, ignoreCase = true) }
                ?: NotSet
    }
}
