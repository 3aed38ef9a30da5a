/*
 * ApiResult case holding a successful call's value of any type.
 */
package com.fenvevo.base.common.data

data class Success<SuccessType>(
    val value: SuccessType,
) : ApiResult()
