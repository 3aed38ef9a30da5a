/*
 * Wraps one boolean, number or string in a JSON element. The private constructor keeps the raw
 * value as `Any`, and each `as*` accessor converts it on read through the extension functions in
 * JsonPrimitiveKt. `toString` writes strings in quotes and every other value as it is.
 */
package com.zalsavel.android.serialization

import java.math.BigDecimal

/**
 * JSON primitive holding a boolean, number or string value, converted on demand by the `as*` accessors.
 */
class JsonPrimitive private constructor(private val value: Any) : JsonElement() {

    constructor(value: Boolean) : this(value as Any)

    constructor(value: Int) : this(value as Any)

    constructor(value: Long) : this(value as Any)

    constructor(value: Double) : this(value as Any)

    constructor(value: Float) : this(value as Any)

    constructor(value: Short) : this(value as Any)

    constructor(value: String) : this(value as Any)

    constructor(value: BigDecimal) : this(value as Any)

    val asBigDecimal: BigDecimal
        get() = value.asBigDecimal()

    val asBoolean: Boolean
        get() = java.lang.Boolean.parseBoolean(value.toString())

    val asDouble: Double
        get() = value.asDouble()

    val asFloat: Float
        get() = value.asFloat()

    val asInt: Int
        get() = value.asInt()

    val asLong: Long
        get() = value.asLong()

    val asShort: Short
        get() = value.asShort()

    val asString: String
        get() = value.toString()

    override fun toString(): String {
        if (value is String) {
            // Puts a backslash before each double quote and adds surrounding quotes, so a"b is
            // written as "a\"b".
            return "\"${value.replace("\"", "\\\"")}\""
        } else {
            return value.toString()
        }
    }
}
