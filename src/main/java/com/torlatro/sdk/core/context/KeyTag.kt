package com.torlatro.sdk.core.context

/**
 * The key of a [TorlatroGlobalContext] entry: a type, and a tag that tells apart several entries
 * of the same type.
 */
data class KeyTag<T>(val type: Class<T>, val tag: String? = null)
