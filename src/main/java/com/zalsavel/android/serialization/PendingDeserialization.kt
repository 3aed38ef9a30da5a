package com.zalsavel.android.serialization

import java.lang.reflect.Type

/**
 * Data class holding the information required for a deferred deserialization.
 */
internal data class PendingDeserialization(
    val clazz: Class<*>,
    val genericTypeArgs: Array<out Type>,
    val children: MutableList<Any?>
)
