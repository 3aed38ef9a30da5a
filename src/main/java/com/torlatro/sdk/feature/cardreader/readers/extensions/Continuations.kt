package com.torlatro.sdk.feature.cardreader.readers.extensions

import kotlin.coroutines.Continuation

/**
 * Resumes at most once; the IllegalStateException from a repeat resume is swallowed.
 */
internal fun <T> Continuation<T>.safeResume(value: T) {
    try {
        resumeWith(Result.success(value))
    } catch (e: IllegalStateException) {
        //ignore if this has already been resumed
    }
}
