package com.torlatro.sdk.feature.cardreader.readers

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.transformWhile

// Passes on values of isAlive up to and including the first false, then stops.
fun <T> Flow<T>.takeUntilFalse(isAlive: Flow<Boolean>): Flow<T> = takeWhileTrue(
    isAlive.transformWhile { value ->
        emit(value)
        // Returning the value stops after the first false, yet that false is still emitted so
        // takeWhileTrue can cancel.
        value
    }
)

/**
 * Each true starts collecting this again from the start; a false cancels the running collection.
 */
fun <T> Flow<T>.takeWhileTrue(isAlive: Flow<Boolean>): Flow<T> =
    isAlive.flatMapLatest { value -> if (value) this else emptyFlow() }
