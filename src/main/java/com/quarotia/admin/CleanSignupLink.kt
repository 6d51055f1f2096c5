/*
 * Holds a signup URL plus load state, starting empty, loading and not failed.
 */
package com.quarotia.admin

internal data class CleanSignupLink(
    val url: String = "",
    val loading: Boolean = true,
    val failed: Boolean = false,
)
