/*
 * Appends an item only when condition holds; otherwise creator is never invoked.
 */
package com.fenvevo.base.common.util

inline fun <T> MutableList<T>.addItemIf(
    condition: Boolean,
    creator: () -> T
) {
    if (condition) add(creator())
}
