/*
 * Holds either a Success with data or an Error with a message, and dataOrNull returns the data or
 * null.
 */
package com.fenvevo.base.network.model

sealed class ApiResponse<T> {
    class Success<T>(val data: T): ApiResponse<T>()
    class Error<T>(val message: String): ApiResponse<T>()

    fun dataOrNull() : T? {
        return when (this) {
            is Success -> data
            is Error -> null
        }
    }
}
