/*
 * ApiResult case holding why a call failed, typed by the caller.
 */
package com.fenvevo.base.common.data

data class Failure<FailureType>(
    val reason: FailureType,
) : ApiResult()
