/*
 * Sealed, so a when over a ViewState must handle Success, Error and Loading; only Success holds
 * non-optional data.
 */
package com.fenvevo.base.common.util

/**
 * What a screen shows: its data, an error (with what data there is), or that it is loading.
 */
sealed class ViewState<out T> {
    data class Success<out T>(val data: T) : ViewState<T>()

    data class Error<out T>(val message: String, val data: T?) : ViewState<T>()

    data class Loading<out T>(val data: T?) : ViewState<T>()
}
