package com.fenvevo.merchant.reader.troubleshooting.extensions

import androidx.fragment.app.Fragment

/**
 * Arguments are read on first access; a missing value or one not of type T returns default.
 */
inline fun <reified T> Fragment.extra(key: String, default: T? = null): Lazy<T?> =
    lazy {
        val extra = arguments?.get(key)
        if (extra is T) extra else default
    }

/**
 * Lazily reads the Fragment's argument stored under [key].
 *
 * @throws[IllegalArgumentException] if the argument is missing or is not a [T]
 */
inline fun <reified T> Fragment.extraNotNull(key: String): Lazy<T> = lazy {
    arguments?.get(key) as? T ?: throw IllegalArgumentException("Missing $key key")
}
