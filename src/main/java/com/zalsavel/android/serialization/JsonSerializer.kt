/*
 * Contract for turning any object into a JSON tree or text, with companion helpers that build a
 * new JsonSerializerImpl on each call.
 */
package com.zalsavel.android.serialization

interface JsonSerializer {
    companion object {

        fun create(): JsonSerializer {
            return JsonSerializerImpl()
        }

        fun serializeToString(obj: Any): String {
            return create().serializeToString(obj)
        }
    }

    fun serializeToJson(obj: Any?): JsonElement
    fun serializeToString(obj: Any?): String
}
