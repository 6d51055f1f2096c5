/*
 * Matches stored strings to payment states by enum name or label, ignoring case; anything else
 * becomes Unpaid.
 */
package com.quarotia.admin

enum class PaymentStatus(val label: String) {
    Unpaid("Unpaid"),
    Partial("Part-paid"),
    Paid("Paid"),
    Waived("Free / waived");

    companion object {
        fun from(value: String): PaymentStatus =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) || it.label.equals(value, ignoreCase = true) }
                ?: Unpaid
    }
}
