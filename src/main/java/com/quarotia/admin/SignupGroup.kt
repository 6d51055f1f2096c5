/*
 * Names a set of course IDs offered together for signup.
 */
package com.quarotia.admin

import java.util.UUID

/**
 * Unless given, id is a random UUID and updatedAt is the current epoch milliseconds.
 */
data class SignupGroup(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val intro: String = "Choose the Studio Nova events you want to join.",
    val courseIds: List<String> = emptyList(),
    val selectionMode: SignupGroupSelectionMode = SignupGroupSelectionMode.Multiple,
    val active: Boolean = true,
    val updatedAt: Long = System.currentTimeMillis(),
)
