/*
 * Text helpers for null-safe defaults and for comparing dotted version strings numerically, part
 * by part, rather than as plain text.
 */
package com.fenvevo.merchant.reader.util

/**
 * Text helpers of the module.
 */
object StringUtils {

    /** [value], or [alternative] when it is empty. */
    @JvmStatic
    fun getAltString(value: String?, alternative: String): String = if (value.isNullOrEmpty()) alternative else value

    /**
     * True when the dotted software [version] is lower than [minimumVersion], compared part by part
     * as numbers ("3.3.9" < "3.3.12.1"); an unknown version is lower.
     */
    @JvmStatic
    fun isLessThanSoftwareVersion(minimumVersion: String, version: String?): Boolean {
        if (version == null) return true
        val minimum = minimumVersion.split('.').map { it.toIntOrNull() ?: 0 }
        val actual = version.split('.').map { it.toIntOrNull() ?: 0 }
        // The first part that differs decides. Parts that aren't whole numbers count as 0, and so
        // do missing trailing parts, so "1.2" against "1.2.0" returns false.
        for (i in 0 until maxOf(minimum.size, actual.size)) {
            val difference = actual.getOrElse(i) { 0 } - minimum.getOrElse(i) { 0 }
            if (difference != 0) return difference < 0
        }
        return false
    }
}
