/*
 * Converts a parsed JSON value to a requested Java type. Null is checked first, then whether the
 * element already fits the requested type. Only a primitive goes on to the typed readers, so an
 * array or object asked for as any other type throws.
 */
package com.zalsavel.android.serialization

import kotlin.reflect.KClass

/**
 * Converts a parsed JSON value to [type]: a primitive, string, enum (by name), class (by name) or
 * the element itself. JSON null gives null.
 */
internal fun deserializeFromJsonElement(type: Class<*>, value: JsonElement): Any? {
    if (value is JsonNull) return null
    // Asking for an element type the value already is, such as the element's own class, returns it
    // unchanged.
    if (type.isAssignableFrom(value.javaClass)) return value
    val primitive = value as? JsonPrimitive
        ?: throw JsonDeserializationException("$value can't be deserialized to $type")
    return when {
        type.isString() -> primitive.asString
        type.isBoolean() -> primitive.asBoolean
        type.isInt() -> primitive.asInt
        type.isLong() -> primitive.asLong
        type.isShort() -> primitive.asShort
        type.isDouble() -> primitive.asDouble
        type.isFloat() -> primitive.asFloat
        type.isBigDecimal() -> primitive.asBigDecimal
        // Enum names match exactly and are case-sensitive, so "active" does not find ACTIVE.
        type.isEnum -> type.enumConstants.firstOrNull { (it as Enum<*>).name == primitive.asString }
            ?: throw JsonDeserializationException("${primitive.asString} is no constant of $type")
        // Class.forName needs a fully qualified name and throws ClassNotFoundException when no
        // such class loads.
        type == Class::class.java -> Class.forName(primitive.asString)
        type.kotlin == KClass::class -> Class.forName(primitive.asString).kotlin
        else -> throw JsonDeserializationException("$value can't be deserialized to $type")
    }
}

/**
 * Converts a JSON object key to a map key of [type].
 */
internal fun deserializeFromJsonStringValue(type: Class<*>, value: String): Any? =
    deserializeFromJsonElement(type, JsonPrimitive(value))
