/*
 * Keeps modules in the order they were added and starts or stops them together. A module added
 * after start() is started at once.
 */
package com.torlatro.sdk.core

import kotlin.Pair

class ModuleStore : Register {

    /**
     * Duplicate classes are allowed; fetch returns the earliest match.
     */
    private val register: MutableList<Pair<Class<out Module>, Module>> = mutableListOf()

    @Volatile
    private var started = false

    @JvmSynthetic
    internal fun <T : Module> add(
        clz: Class<T>,
        impl: T
    ) {
        register.add(clz to impl)
        if (started)
            impl.start()
    }

    @JvmSynthetic
    fun <T : Module> fetch(
        clz: Class<T>
    ): Module? = register.find { it.first == clz }?.second

    @JvmSynthetic
    internal fun start() {
        register.forEach { it.second.start() }
        started = true
    }

    @JvmSynthetic
    internal fun stop() {
        // Cleared before stopping, so a module added after this point is not started.
        started = false
        register.forEach { it.second.stop() }
    }
}
