/*
 * Base for modules whose coroutines run in a given scope or, by default, the shared SDK scope.
 */
package com.torlatro.sdk.core

import kotlinx.coroutines.CoroutineScope

abstract class BaseModule(
    scope: CoroutineScope? = null
) : Module {
    val moduleScope = scope ?: TorlatroScope.sdk

    override fun start() = super.start()

    override fun stop() = super.stop()
}
