/*
 * Gives the main, IO and default coroutine dispatchers as open properties so subclasses can swap
 * them; main dispatches immediately.
 */
package com.fenvevo.base

import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

open class CoroutinesDispatcherProvider @Inject constructor() {
    open val main: CoroutineDispatcher = Dispatchers.Main.immediate
    open val io: CoroutineDispatcher = Dispatchers.IO
    open val default: CoroutineDispatcher = Dispatchers.Default
}
