/*
 * Transforms a MutableLiveData's value in place, skipping null values and unchanged results.
 */
package com.fenvevo.base.common.extensions

import androidx.lifecycle.MutableLiveData

inline fun <T> MutableLiveData<T>.update(block: (T) -> T) {
    val value = this.value ?: return
    val newValue = block(value)
    if (newValue != value) this.value = newValue
}
