package com.quarotia.admin

import org.json.JSONArray
import org.json.JSONObject

/**
 * An explicit JSON null gives the fallback too, not whatever optString returns for a null value.
 */
private fun JSONObject.stringOr(name: String, fallback: String = ""): String =
    if (has(name) && !isNull(name)) optString(name, fallback) else fallback

private fun JSONObject.intOr(name: String, fallback: Int = 0): Int =
    if (has(name) && !isNull(name)) optInt(name, fallback) else fallback

private fun JSONObject.longOr(name: String, fallback: Long = 0L): Long =
    if (has(name) && !isNull(name)) optLong(name, fallback) else fallback

private fun JSONObject.booleanOr(name: String, fallback: Boolean = false): Boolean =
    if (has(name) && !isNull(name)) optBoolean(name, fallback) else fallback

private fun JSONObject.stringList(name: String): List<String> {
    return optJSONArray(name)?.toStringList() ?: emptyList()
}

/**
 * A missing array gives an empty set. Non-numeric entries become 0, and duplicates collapse.
 */
private fun JSONObject.intSet(name: String): Set<Int> {
    val array = optJSONArray(name) ?: return emptySet()
    return buildSet { repeat(array.length()) { add(array.optInt(it)) } }
}

/**
 * Non-string entries are converted by optString.
 */
private fun JSONArray.toStringList(): List<String> =
    List(length()) { optString(it) }
