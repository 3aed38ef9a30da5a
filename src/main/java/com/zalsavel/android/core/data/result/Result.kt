package com.zalsavel.android.core.data.result

import com.zalsavel.android.core.data.maybe.Just
import com.zalsavel.android.core.data.maybe.Maybe
import com.zalsavel.android.core.data.maybe.None

/**
 * Error handling with [Result]: either a [Success] holding a value or a [Failure] holding an error.
 */
sealed class Result<out T, out E>

/**
 * Wraps any receiver, null included, because there is no check on the value.
 */
fun <T> T.asSuccess(): Success<T> = Success(this)

/**
 * Like asSuccess, any receiver becomes the error, including null or a non-Throwable value.
 */
fun <E> E.asFailure(): Failure<E> = Failure(this)

/**
 * Returns a new [Success] with the result of the application of the [transform] function on the current value, if
 * it is [Success], or the untouched [Failure] otherwise.
 */
inline fun <T1, T2, E> Result<T1, E>.map(transform: (T1) -> T2): Result<T2, E> = when (this) {
    is Success -> Success(transform(value))
    is Failure -> this
}

/**
 * Returns a new [Failure] with the result of the application of the [transform] function on the current error, if
 * it is [Failure], or the untouched [Success] otherwise.
 */
inline fun <T, E1, E2> Result<T, E1>.mapFailure(transform: (E1) -> E2): Result<T, E2> = when (this) {
    is Success -> this
    is Failure -> Failure(transform(error))
}

/**
 * Returns a new [Success] with the result of the application of the [transform] function on the current value, if
 * it is [Success], or the untouched [Failure] otherwise.
 */
inline fun <T1, T2, E> Result<T1, E>.mapSuccess(transform: (T1) -> T2): Result<T2, E> = when (this) {
    is Success -> Success(transform(value))
    is Failure -> this
}

/**
 * Returns the result of the given [transform] function applied to the value if it is a [Success] or
 * the untouched [Failure] otherwise
 */
inline fun <T1, T2, E> Result<T1, E>.flatMap(transform: (T1) -> Result<@UnsafeVariance T2, @UnsafeVariance E>): Result<T2, E> =
    when (this) {
        is Success -> transform(value)
        is Failure -> this
    }


/**
 * Returns the result of the given [transform] function applied to the error if it is a [Failure] or
 * the untouched [Success] otherwise
 */
inline fun <T, E1, E2> Result<T, E1>.flatMapFailure(transform: (E1) -> Result<@UnsafeVariance T, @UnsafeVariance E2>): Result<T, E2> =
    when (this) {
        is Success -> this
        is Failure -> transform(error)
    }

/**
 * Returns the result of the given [transform] function applied to the value if it is a [Success] or
 * the untouched [Failure] otherwise
 */
inline fun <T1, T2, E> Result<T1, E>.flatMapSuccess(transform: (T1) -> Result<@UnsafeVariance T2, @UnsafeVariance E>): Result<T2, E> =
    when (this) {
        is Success -> transform(value)
        is Failure -> this
    }

/**
 * Returns a new [Success] on the application of the given [transform] function to the error value if the current
 * result is a [Failure] or the untouched [Success] otherwise
 */
inline fun <T, E> Result<T, E>.onErrorResume(transform: (E) -> T): Result<T, E> = when (this) {
    is Success -> this
    is Failure -> Success(transform(error))
}

/**
 * Performs the given [action] on the encapsulated [Failure] value if the current instance is a failure.
 * Returns the original `Result` unchanged.
 */
inline fun <T, E> Result<T, E>.onFailure(action: (error: E) -> Unit): Result<T, E> {
    // The action runs before the return, so if it throws, the exception escapes and no result is
    // returned.
    if (this is Failure) action(error)
    return this
}

/**
 * Performs the given [action] on the encapsulated [Success] value, if this instance is success.
 * Returns the original `Result` unchanged.
 */
inline fun <T, E> Result<T, E>.onSuccess(action: (value: T) -> Unit): Result<T, E> {
    // As in onFailure, a throwing action propagates instead of yielding the result.
    if (this is Success) action(value)
    return this
}

/**
 * Returns the encapsulated value if the current result is a [Success] or throws
 * [IllegalArgumentException] if it is a [Failure]
 */
inline fun <reified T, reified E> Result<T, E>.get(): T = when (this) {
    is Success -> this.value
    is Failure -> throw IllegalArgumentException("'Failure' doesn't have a value")
}

/**
 * Returns the encapsulated error if the current result is a [Failure] or throws
 * [IllegalArgumentException] if it is a [Success]
 */
inline fun <reified T, reified E> Result<T, E>.getError(): E = when (this) {
    is Success -> throw IllegalArgumentException("'Success' doesn't have an error")
    is Failure -> this.error
}

/**
 * Returns the encapsulated error if the current result is for an error type or null otherwise
 */
inline fun <reified T, reified E> Result<T, E>.getErrorOrNull(): E? = when (this) {
    is Success -> null
    is Failure -> error
}

/**
 * Returns the encapsulated value if the current result is a success or [defaultValue] otherwise
 */
inline fun <reified T, reified E> Result<T, E>.getOrDefault(defaultValue: T): T = when (this) {
    is Success -> this.value
    is Failure -> defaultValue
}

/**
 * Returns the encapsulated value if the current result is a success or null otherwise
 */
inline fun <reified T, reified E> Result<T, E>.getOrNull(): T? = when (this) {
    is Success -> this.value
    is Failure -> null
}

/**
 * Returns [ifSuccess] applied to the value of a [Success] or [ifFailure] applied to the error of a [Failure]
 */
inline fun <T, E, R> Result<T, E>.fold(
    ifSuccess: (value: T) -> R,
    ifFailure: (error: E) -> R
): R {
    // Exactly one callback runs, and the sealed hierarchy makes this when exhaustive without an
    // else.
    return when (this) {
        is Success -> ifSuccess(value)
        is Failure -> ifFailure(error)
    }
}


/**
 * Calls the specified function [block] and returns its encapsulated result if invocation was successful,
 * catching and encapsulating any thrown exception as a failure.
 */
inline fun <R> runCatchingToResult(block: () -> R): Result<R, Throwable> {
    // Catches every Throwable, Error subclasses included. Since block is inlined, a return from
    // inside it leaves the caller directly and yields no Result.
    return try {
        // A block returning null still yields Success(null), not a Failure.
        block().asSuccess()
    } catch (e: Throwable) {
        e.asFailure()
    }
}

/**
 * Combines two results: a [Success] of [transform] if both succeeded, otherwise a [Failure] with the error of each
 * failed result in a [Just] and [None] for each succeeded one
 */
inline fun <T1, E1, T2, E2, R> zip(
    first: Result<T1, E1>,
    second: Result<T2, E2>,
    transform: (T1, T2) -> R,
): Result<R, Pair<Maybe<E1>, Maybe<E2>>> {
    // All arguments are evaluated before the call, so transform runs only when both succeeded.
    return if (first is Success && second is Success) {
        transform(first.value, second.value).asSuccess()
    } else {
        // Each side is checked on its own, so both errors are kept when both failed. For example,
        // Failure(a) with Success(1) gives Failure(Just(a) to None).
        val exceptionA = if (first is Failure) Just(first.error) else None
        val exceptionB = if (second is Failure) Just(second.error) else None
        (exceptionA to exceptionB).asFailure()
    }
}

/**
 * Combines three results: a [Success] of [transform] if all succeeded, otherwise a [Failure] with the error of each
 * failed result in a [Just] and [None] for each succeeded one
 */
inline fun <T1, E1, T2, E2, T3, E3, R> zip(
    first: Result<T1, E1>,
    second: Result<T2, E2>,
    third: Result<T3, E3>,
    transform: (T1, T2, T3) -> R,
): Result<R, Triple<Maybe<E1>, Maybe<E2>, Maybe<E3>>> {
    // Transform runs only when all three succeeded, and nothing short-circuits because the inputs
    // are already evaluated.
    return if (first is Success && second is Success && third is Success) {
        transform(first.value, second.value, third.value).asSuccess()
    } else {
        // Every failure is recorded. For example, Success, Failure(x), Failure(y) gives
        // Failure(Triple(None, Just(x), Just(y))).
        val exceptionA = if (first is Failure) Just(first.error) else None
        val exceptionB = if (second is Failure) Just(second.error) else None
        val exceptionC = if (third is Failure) Just(third.error) else None
        Triple(exceptionA, exceptionB, exceptionC).asFailure()
    }
}

/**
 * Applies exactly one of the two transforms, chosen by the variant, and the other is never called.
 */
inline fun <T1, T2, E1, E2> Result<T1, E1>.bimap(
    successTransform: (T1) -> T2,
    failureTransform: (E1) -> E2
): Result<T2, E2> {
    return when (this) {
        is Success -> Success(successTransform(this.value))
        is Failure -> Failure(failureTransform(this.error))
    }
}
