package com.torlatro.sdk.extensions

import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success

/**
 * Success becomes a kotlin success holding its value. Failure becomes a kotlin failure holding its
 * error.
 */
fun <T, E : Throwable> Result<T, E>.toKotlinResult(): kotlin.Result<T> {
  return when (this) {
    is Success -> kotlin.Result.success(value)
    is Failure -> kotlin.Result.failure(error)
  }
}
