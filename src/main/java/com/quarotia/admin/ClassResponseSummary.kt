/*
 * Tallies intent answers, check-ins, and leader, follower and both counts.
 */
package com.quarotia.admin

data class ClassResponseSummary(
    val coming: Int,
    val notComing: Int,
    val undecided: Int,
    val checkedIn: Int,
    val leaders: Int,
    val followers: Int,
    val both: Int,
)
