/*
 * Gives modules optional start and stop hooks, both empty by default.
 */
package com.torlatro.sdk.core

/**
 * A part of the SDK that the [ModuleStore] starts and stops with the SDK.
 */
interface Module {
    fun start() {}

    fun stop() {}
}
