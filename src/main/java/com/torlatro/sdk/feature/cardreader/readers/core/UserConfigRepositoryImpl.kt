/*
 * Turns the callback-style user-config State into a StateFlow by acting as its own coroutine scope
 * on the injected dispatcher.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.asFlow

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

import kotlin.coroutines.CoroutineContext

internal class UserConfigRepositoryImpl(
    ioDispatcher: CoroutineDispatcher,
    userConfig: State<UserConfig?>,
) : UserConfigRepository, CoroutineScope {

    override val coroutineContext: CoroutineContext = ioDispatcher

    /**
     * Eager sharing starts collecting at construction. The flow reads null until the State emits,
     * and collection runs on the IO dispatcher passed in by the repository factory.
     */
    override val config: StateFlow<UserConfig?> = userConfig.asFlow()
        .stateIn(scope = this, started = SharingStarted.Eagerly, null)
}
