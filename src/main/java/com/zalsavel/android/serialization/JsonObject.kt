/*
 * A JSON object that keeps its members in insertion order.
 */
package com.zalsavel.android.serialization

class JsonObject : JsonElement() {

    /**
     * A linked map: putting an existing key replaces its value but keeps its place, so toString
     * follows first-insertion order.
     */
    private val _values = linkedMapOf<String, JsonElement>()
    val values: Map<String, JsonElement> = _values

    fun get(key: String): JsonElement? = _values[key]

    fun put(key: String, value: JsonElement): JsonObject = apply {
        _values[key] = value
    }

    override fun toString(): String =
        _values.entries.joinToString(prefix = "{", postfix = "}", separator = ",") { (key, value) -> "${JsonPrimitive(key)}:$value" }
}
