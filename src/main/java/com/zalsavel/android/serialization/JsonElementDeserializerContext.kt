/*
 * Assembles the tree with a stack of open containers and a stack of pending keys; a finished
 * container or scalar is added to the innermost open one, or becomes the result when none is open.
 */
package com.zalsavel.android.serialization

import java.util.Stack

/**
 * Builds a [JsonElement] tree from parser callbacks.
 */
class JsonElementDeserializerContext : JsonParser.Callbacks {

    var deserializedObject: JsonElement? = null
        private set

    private val containers = Stack<JsonElement>()
    private val keys = Stack<String>()

    private fun add(element: JsonElement) {
        if (containers.isEmpty()) {
            deserializedObject = element
            return
        }
        when (val container = containers.peek()) {
            is JsonArray -> container.push(element)
            is JsonObject -> container.put(keys.pop(), element)
        }
    }

    override fun beginArray() {
        containers.push(JsonArray())
    }

    override fun beginObject() {
        containers.push(JsonObject())
    }

    override fun endArray() = add(containers.pop())

    override fun endObject() = add(containers.pop())

    override fun keyParsed(key: String) {
        keys.push(key)
    }

    override fun valueParsed(value: JsonElement) = add(value)
}
