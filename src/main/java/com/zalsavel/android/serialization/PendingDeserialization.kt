package com.zalsavel.android.serialization

import java.lang.reflect.Type

/**
 * Data class holding the information required for a deferred deserialization.
 */
private data class PendingDeserialization(
    val clazz: Class<*>,
    val genericTypeArgs: Array<Type>,
    val children: List<Any>
)
