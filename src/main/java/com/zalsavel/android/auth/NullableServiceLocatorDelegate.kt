package com.zalsavel.android.auth

import kotlin.reflect.KProperty

/**
 * A delegate that injects a nullable instance using [ServiceLocator].
 */
internal class NullableServiceLocatorDelegate<T>(private val type: Class<T>) {

    /**
     * The delegated [T] dependency to be injected.
     */
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? =
        try {
            // Looked up on every read, never cached; only IllegalArgumentException becomes null,
            // others propagate.
            ServiceLocator.locate(type)
        } catch (e: IllegalArgumentException) {
            // Do nothing: typically, there's no instance for the given class
            null
        }
}
