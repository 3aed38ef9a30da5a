/*
 * Keeps a map from KeyTag to a definition and, for singles, its cached instance. Registration and
 * lookup lock the whole object. Creating a single locks only its entry, so threads racing on one
 * single run its definition once, while factories run unlocked on every get. A key must be
 * registered before its first get, or get throws.
 */
package com.torlatro.sdk.core.context

/**
 * The SDK's service locator. Features register their objects through [Initializer] when they are
 * initialized; screens and workers then [get] them by [KeyTag].
 */
object TorlatroGlobalContext {

    /**
     * The arguments of a [get] call, read by position in the definition.
     */
    class Parameters(private val values: List<Any?>) {
        /**
         * An index past the list throws here. A wrong [T] is not caught here but where the value
         * is used, because the cast is erased.
         */
        @Suppress("UNCHECKED_CAST")
        operator fun <T> get(index: Int): T = values[index] as T
    }

    private class Entry(val single: Boolean, val definition: (Parameters) -> Any?) {
        var instance: Any? = null
        var created = false
    }

    private val entries = mutableMapOf<KeyTag<*>, Entry>()

    /**
     * Returns the object registered under [key]. A single is created by its first [get] and then
     * shared; a factory makes a new object on each [get]. [params] are handed to the definition.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: KeyTag<T>, params: (() -> List<Any?>)? = null): T {
        val entry = synchronized(this) { entries[key] } ?: throw IllegalStateException("Nothing registered for $key")
        val parameters = Parameters(params?.invoke().orEmpty())
        if (!entry.single) return entry.definition(parameters) as T
        return synchronized(entry) {
            // If the definition throws, created stays false and the next get tries again. Once the
            // instance exists, the params of later gets are ignored.
            if (!entry.created) {
                entry.instance = entry.definition(parameters)
                entry.created = true
            }
            entry.instance as T
        }
    }

    object Initializer {
        /**
         * Registers the object made on the first [get] of [key], shared afterwards. A later
         * registration under the same key replaces it.
         */
        fun <T> single(key: KeyTag<T>, definition: (Parameters) -> T) = register(key, true, definition)

        fun <T> single(key: KeyTag<T>, definition: (TorlatroGlobalContext, Parameters) -> T) =
            register(key, true) { definition(TorlatroGlobalContext, it) }

        /**
         * Registers a definition that makes a new object on each [get] of [key].
         */
        fun <T> factory(key: KeyTag<T>, definition: (Parameters) -> T) = register(key, false, definition)

        fun <T> factory(key: KeyTag<T>, definition: (TorlatroGlobalContext, Parameters) -> T) =
            register(key, false) { definition(TorlatroGlobalContext, it) }

        /**
         * Replacing an entry drops its cached single, so the next get builds a new one.
         */
        private fun register(key: KeyTag<*>, single: Boolean, definition: (Parameters) -> Any?) {
            synchronized(TorlatroGlobalContext) { entries[key] = Entry(single, definition) }
        }
    }
}
