/*
 * Holds the error case of Result; covariance with Nothing as value type lets it serve any
 * Result<T, E>.
 */
package com.zalsavel.android.core.data.result

data class Failure<out E>(val error: E) : Result<Nothing, E>()
