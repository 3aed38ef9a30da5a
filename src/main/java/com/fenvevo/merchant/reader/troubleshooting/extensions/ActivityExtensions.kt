/*
 * Lazy delegates read an Activity's intent extra on first access, keeping it only if it is a T and
 * otherwise using the default.
 */
package com.fenvevo.merchant.reader.troubleshooting.extensions

import android.app.Activity

public inline fun <reified T> Activity.extra(key: String, default: T? = null): Lazy<T?> =
    lazy {
        val extra = intent?.extras?.get(key)
        if (extra is T) extra else default
    }


/**
 * Throws if neither the extra nor the default yields a value.
 */
public inline fun <reified T> Activity.extraNotNull(key: String, default: T? = null): Lazy<T> =
    lazy {
        val extra = intent?.extras?.get(key)
        (if (extra is T) extra else default) ?: throw IllegalArgumentException("Missing $key key")
    }
