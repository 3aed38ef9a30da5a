package com.fenvevo.base.common.cache

import android.util.LruCache

/**
 * [LruCacheWrapper] is a wrapper around [LruCache] class
 * Keeps elements in memory.
 * New values replace old values by key.
 * Removes eldest entries when maximum capacity is reached.
 */
abstract class LruCacheWrapper<T : Any, R>(capacity: Int = 10) {
    /**
     * The default size of one per entry makes capacity an entry count, so the default keeps ten
     * keys.
     */
    private val cache = LruCache<T, R>(capacity)

    operator fun get(key: T): R? = cache[key]

    operator fun set(key: T, value: R) {
        cache.put(key, value)
    }

    fun evict(key: T): R? = cache.remove(key)

    fun evictAll() = cache.evictAll()

    /**
     * A copy ordered from least to most recently accessed.
     */
    fun getSnapshot(): Map<T, R> = cache.snapshot()
}
