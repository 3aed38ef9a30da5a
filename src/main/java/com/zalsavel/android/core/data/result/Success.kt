/*
 * Holds the value case of Result; covariance with Nothing as error type lets it serve any
 * Result<T, E>.
 */
package com.zalsavel.android.core.data.result

data class Success<out T>(val value: T) : Result<T, Nothing>()
