package com.fenvevo.base.common.data

/**
 * The outcome of an API call: a [Success] or a [Failure].
 */
sealed class ApiResult
