/*
 * Nullable lookups on JSONObject: each passes a sentinel fallback to opt* and maps that sentinel
 * back to null. The string lookup compares by reference, so only the fallback instance itself
 * becomes null.
 */
package com.torlatro.sdk.feature.qrc.util

import org.json.JSONObject

private const val JSON_OBJECT_EXT_EMPTY_STRING = "JSON_OBJECT_EXT_EMPTY_STRING"

internal fun JSONObject.getDoubleOrNull(key: String): Double? = optDouble(key, Double.MIN_VALUE).let { if (it == Double.MIN_VALUE) null else it }

internal fun JSONObject.getLongOrNull(key: String): Long? = optLong(key, Long.MIN_VALUE).let { if (it == Long.MIN_VALUE) null else it }

internal fun JSONObject.getStringOrNull(key: String): String? = optString(key, JSON_OBJECT_EXT_EMPTY_STRING).let { if (it === JSON_OBJECT_EXT_EMPTY_STRING) null else it }
