package com.fenvevo.base.common.util

import java.util.concurrent.CancellationException

// Like runCatching, but rethrows cancellation so coroutine cancellation is not swallowed
suspend inline fun <T, R> T.runCatchingCoroutine(block: suspend T.() -> R): Result<R> {
    return try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Every other Throwable, Errors included, becomes a failed Result.
        Result.failure(e)
    }
}
