/*
 * Keeps one instance per class, so activities created by the system can reach services registered
 * elsewhere.
 */
package com.zalsavel.android.auth

import java.util.concurrent.ConcurrentHashMap

/**
 * Hands the auth services to the classes that the system creates, such as [OAuthActivity].
 */
object ServiceLocator {

    /**
     * Concurrent map; registering a type again replaces the earlier instance.
     */
    private val instances = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> register(type: Class<T>, instance: T) {
        instances[type] = instance
    }

    /**
     * Throws IllegalArgumentException when nothing was registered for [type].
     */
    fun <T> locate(type: Class<T>): T =
        type.cast(instances[type] ?: throw IllegalArgumentException("No instance registered for ${type.name}"))
}
