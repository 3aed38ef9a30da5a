package com.torlatro.sdk.core

import O6.L_2

abstract class BaseModule(
    scope: L_2? = null
) : Module {
    /**
     * Without an explicit scope, the module runs in the shared sdk scope.
     */
    val moduleScope = scope ?: TorlatroScope.sdk

    override fun start() = super.start()

    override fun stop() = super.stop()
}
