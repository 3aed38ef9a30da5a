/*
 * Holds an ordered list of JSON elements and prints it as a JSON array. Mutators change the
 * private list and return this for chaining.
 */
package com.zalsavel.android.serialization

class JsonArray : JsonElement() {

    private val _values = mutableListOf<JsonElement>()
    /**
     * Read-only view of the same list, so it reflects later push and remove calls.
     */
    val values: List<JsonElement> = _values

    fun get(index: Int): JsonElement = values[index]

    fun push(value: JsonElement): JsonArray = apply {
        _values.add(value)
    }

    /**
     * Removes only the first equal element; does nothing if none matches.
     */
    fun remove(value: JsonElement): JsonArray = apply {
        _values.remove(value)
    }

    fun removeAt(index: Int): JsonArray = apply {
        _values.removeAt(index)
    }

    val length: Int
        get() = _values.size

    operator fun set(index: Int, value: JsonElement) {
        _values[index] = value;
    }

    /**
     * An empty array prints [].
     */
    override fun toString(): String = values.joinToString(prefix = "[", postfix = "]", separator = ",")
}
