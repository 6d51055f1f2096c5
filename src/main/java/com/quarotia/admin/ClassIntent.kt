/*
 * Maps free-form attendance text to one of three intents, falling back to Undecided.
 */
package com.quarotia.admin

enum class ClassIntent(val label: String) {
    Coming("Coming"),
    NotComing("Not coming"),
    Undecided("Undecided");

    companion object {
        /**
         * Matching ignores case, for example "NOT COMING" matches the label, "not_coming" matches
         * after underscores become spaces, and any unmatched text gives Undecided.
         */
        fun from(value: String): ClassIntent = entries.firstOrNull { intent ->
            intent.name.equals(value, ignoreCase = true) ||
                intent.label.equals(value, ignoreCase = true) ||
                (intent == Coming && value.equals("coming", ignoreCase = true)) ||
                (intent == NotComing && value.replace("_", " ").equals("not coming", ignoreCase = true))
        } ?: Undecided
    }
}
